/*
 * Exposes a "write" call that takes a text and a file name from JSON parameters, checks them, and
 * writes the text to that file on a separate thread. writeFile does its checks on the calling
 * thread and settles the transaction itself on any bad input. Once a thread is started, the
 * outcome belongs to WriteThread, which fires start, success or error, and end events around the
 * write and resolves or rejects the same transaction id.
 */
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
        // writeFile returns true on every path, including rejections, because each path has
        // already settled the transaction before returning.
        registerMethod( "write", (transactionId,params) -> {
            return writeFile(transactionId,params);
        });
    }

    /**
     * Checks the parameters and writes the text to the file on a background thread.
     */
    private boolean writeFile( String transactionId, JSONObject paramsObj )
    {
        String text, fileSrc;
        File file;
        try {
            // getString throws on a missing key, and the catch below reports that as a syntax
            // error.
            text = paramsObj.getString( "text");
            fileSrc = UrlUtility.getPathOrEmpty(paramsObj.getString( "fileName"));
        } catch ( Exception exc ){
            this.rejectTransactionWithResult( transactionId, FileSystemBaseError.SYNTAX_ERR);
            return true;
        }
        // An empty text or an empty resolved path falls through to the final syntax error.
        if ( !(TextUtils.isEmpty( text ))) {
            if ( !(TextUtils.isEmpty( fileSrc ))) {
                file = new File( fileSrc);
                // An existing entry must be a regular, writable file; a directory or a read-only
                // file is reported as a security error rather than being replaced.
                if (file.exists()) {
                    if (file.isFile() && file.canWrite()) {
                        new WriteThread(this, transactionId, file, text).start();
                    } else {
                        this.rejectTransactionWithResult( transactionId, FileSystemBaseError.SECURITY_ERR);
                        return true;
                    }
                } else {
                    try {
                        // createNewFile returns false if the file appeared in the meantime; that
                        // case and any IOException are both reported as a security error.
                        if (file.createNewFile()) {
                            new WriteThread( this, transactionId, file, text).start();
                        } else {
                            throw new Exception();
                        }
                    } catch ( Exception exc ){
                        this.rejectTransactionWithResult( transactionId, FileSystemBaseError.SECURITY_ERR);
                        return true;
                    }
                }
                return true;
            }
        }
        this.rejectTransactionWithResult( transactionId, FileSystemBaseError.SYNTAX_ERR);
        return true;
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
            this.writer.fireEventWithData("onWriteStart", Boolean.TRUE);

            // FileOutputStream(File) truncates an existing file, so the text replaces the old
            // content instead of being appended; try-with-resources closes the stream on both
            // paths.
            try (FileOutputStream output = new FileOutputStream(this.file)) {
                // getBytes without a charset encodes with the platform default.
                output.write(this.content.getBytes());
                output.flush();
                this.writer.fireEventWithData("onWrite", Boolean.FALSE);
                this.writer.resolveTransaction(this.transactionId);
            } catch (IOException e) {
                this.writer.fireEventWithData("onWriteError", Boolean.TRUE);
                this.writer.rejectTransactionWithResult(this.transactionId, FileSystemBaseError.SECURITY_ERR);
            }

            // Runs after either the resolve or the IOException reject, so listeners see an end
            // event following the start event.
            this.writer.fireEventWithData("onWriteEnd", Boolean.FALSE);
        }
    }
}
