package com.fenmero.app.api.filesystem;

import android.content.Context;
import android.text.TextUtils;

import com.fenmero.app.utilities.UrlUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class FileWriter extends FileSystemBase {

    public FileWriter( Context context)
    {
        super( context);
        final FileWriter writer = this;
        registerMethod( "write", (transactionId,params) -> {
            return writer.writeFile(transactionId,params);
        });
    }

    static void access$000( FileWriter writer )
    {
        writer.fireEventWithData( "onWriteStart", Boolean.TRUE);
    }

    /**
     * Checks the parameters and writes the text to the file on a background thread.
     */
    private boolean writeFile( String transactionId, JSONObject paramsObj )
    {
        String text, fileSrc;
        File file;
        try {
            text = paramsObj.getString( "text");
            fileSrc = UrlUtility.getPathOrEmpty(paramsObj.getString( "fileName"));
        } catch ( Exception exc ){
            this.rejectTransactionWithResult( transactionId, 8);
            return true;
        }
        if ( !(TextUtils.isEmpty( text ))) {
            if ( !(TextUtils.isEmpty( fileSrc ))) {
                file = new File( fileSrc);
                if (file.exists()) {
                    if (file.isFile() && file.canWrite()) {
                        new WriteThread(this, transactionId, file, text).start();
                    } else {
                        this.rejectTransactionWithResult( transactionId, 2);
                        return true;
                    }
                } else {
                    try {
                        if (file.createNewFile()) {
                            new WriteThread( this, transactionId, file, text).start();
                        } else {
                            throw new Exception();
                        }
                    } catch ( Exception exc ){
                        this.rejectTransactionWithResult( transactionId, 2);
                        return true;
                    }
                }
                return true;
            }
        }
        this.rejectTransactionWithResult( transactionId, 8);
        return true;
    }

    static void access$100( FileWriter writer )
    {
        writer.fireEventWithData( "onWrite", Boolean.FALSE);
    }

    static void access$200( FileWriter writer )
    {
        writer.fireEventWithData( "onWriteError", Boolean.TRUE);
    }

    static void access$300( FileWriter writer )
    {
        writer.fireEventWithData( "onWriteEnd", Boolean.FALSE);
    }

    static class WriteThread extends Thread {
        final File file;
        final String content;
        final FileWriter writer;
        final String transactionId;

        WriteThread(FileWriter writer, String transactionId, File file, String content) {
            this.writer = writer;
            this.transactionId = transactionId;
            this.file = file;
            this.content = content;
        }

        @Override
        public final void run() {
            FileWriter.access$000(this.writer);

            try (FileOutputStream output = new FileOutputStream(this.file)) {
                output.write(this.content.getBytes());
                output.flush();
                FileWriter.access$100(this.writer);
                this.writer.resolveTransaction(this.transactionId);
            } catch (IOException e) {
                FileWriter.access$200(this.writer);
                this.writer.rejectTransactionWithResult(this.transactionId, 2);
            }

            FileWriter.access$300(this.writer);
        }
    }
}
