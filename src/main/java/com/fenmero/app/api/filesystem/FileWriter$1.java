package com.fenmero.app.api.filesystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class FileWriter$1 extends Thread {
   final File file;
   final String content;
   final FileWriter writer;

   FileWriter$1(FileWriter writer, File file, String content) {
      this.writer = writer;
      this.file = file;
      this.content = content;
   }

   @Override
   public final void run() {
      FileWriter.access$000(this.writer);

      try {
         FileOutputStream output = new FileOutputStream(this.file);
         output.write(this.content.getBytes());
         output.flush();
         output.close();
         FileWriter.access$100(this.writer);
      } catch (IOException e) {
         FileWriter.access$200(this.writer);
      }

      FileWriter.access$300(this.writer);
   }
}
