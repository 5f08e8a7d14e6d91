package com.fenmero.app.api.filesystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class FileTransfer$2 extends Thread {
   final JSONObject headers;
   final String fileName;
   final String url;
   final String callbackId;
   final FileTransfer transfer;
   final File tempFile;
   final File targetFile;

   FileTransfer$2(FileTransfer transfer, String url, JSONObject headers, String callbackId, String fileName, File tempFile, File targetFile) {
      this.transfer = transfer;
      this.url = url;
      this.headers = headers;
      this.callbackId = callbackId;
      this.fileName = fileName;
      this.tempFile = tempFile;
      this.targetFile = targetFile;
   }

   @Override
   public final void run() {
      int responseCode = 0;
      OutputStream output = null;
      InputStream input = null;
      HttpURLConnection connection = null;

      try {
         connection = (HttpURLConnection)(new URL(this.url)).openConnection();
         connection.setUseCaches(false);
         JSONObject requestHeaders = null;

         try {
            requestHeaders = this.headers.getJSONObject("headers");
         } catch (JSONException ignored) {
            // no extra request headers given
         }

         if(requestHeaders != null) {
            Iterator keys = requestHeaders.keys();

            while(keys.hasNext()) {
               String key = (String)keys.next();
               connection.setRequestProperty(key, requestHeaders.get(key).toString());
            }
         }

         connection.connect();
         responseCode = connection.getResponseCode();
         if(responseCode != 200) {
            this.transfer.rejectTransfer(this.callbackId, 3, this.url, this.fileName, responseCode);
            return;
         }

         long total = (long)connection.getContentLength();
         input = connection.getInputStream();
         output = new FileOutputStream(this.tempFile);
         byte[] buffer = new byte[4096];
         HashMap progress = new HashMap();
         progress.put("total", Long.valueOf(total));
         long loaded = 0L;

         while(true) {
            int read = input.read(buffer);
            if(read == -1) {
               if(this.tempFile.renameTo(this.targetFile)) {
                  HashMap result = new HashMap();
                  result.put("name", this.targetFile.getName());
                  result.put("fullPath", "file://" + this.targetFile.getAbsolutePath());
                  this.transfer.resolveTransactionWithResult(this.callbackId, result);
                  break;
               }

               this.transfer.rejectTransfer(this.callbackId, 2, this.url, this.fileName, responseCode);
               break;
            }

            if(this.isInterrupted()) {
               input.close();
               FileTransfer.access$400(this.transfer, this.callbackId);
               this.transfer.rejectTransfer(this.callbackId, 4, this.url, this.fileName, responseCode);
               break;
            }

            loaded += (long)read;
            if(total > 0L) {
               progress.put("loaded", Long.valueOf(loaded));
               FileTransfer.access$600(this.transfer, progress);
            }

            output.write(buffer, 0, read);
         }
      } catch (MalformedURLException e) {
         this.transfer.rejectTransfer(this.callbackId, 2, this.url, this.fileName, responseCode);
      } catch (Exception e) {
         this.transfer.rejectTransfer(this.callbackId, 3, this.url, this.fileName, responseCode);
      } finally {
         if(output != null) {
            try {
               output.close();
            } catch (Exception ignored) {
               ;
            }
         }

         if(input != null) {
            try {
               input.close();
            } catch (Exception ignored) {
               ;
            }
         }

         if(connection != null) {
            connection.disconnect();
         }
      }

   }
}
