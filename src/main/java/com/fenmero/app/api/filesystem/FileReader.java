/*
 * Reads a whole file as text or as a base64 data URL. startRead validates the path synchronously
 * and rejects the transaction when the path is bad or missing. Otherwise it reads on a new thread
 * and reports through events instead of resolving the transaction: onLoadStart, then onLoad with
 * target.result or onLoadError, and onLoadEnd last in both cases.
 */
package com.fenmero.app.api.filesystem;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.fenmero.app.utilities.UrlUtility;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FileReader extends FileSystemBase {

    public FileReader(Context context) {
        super(context);
        this.registerMethod("readAsText", (String txId, JSONObject arg) -> this.readAsText(txId, arg));
        this.registerMethod("readAsDataURL", (String txId, JSONObject arg) -> this.readAsDataURL(txId, arg));
    }

    private boolean readAsDataURL(String txId, JSONObject arg) {
        return startRead(txId, arg, "readAsDataURL");
    }

    /**
     * Any mode other than "readAsText" produces a data URL.
     */
    private boolean startRead(String txId, JSONObject arg, String mode) {
        File file = null;
        try {
            String path = arg.getString("fullPath");
            path = UrlUtility.getPathOrEmpty(path);
            if (TextUtils.isEmpty(path)) {
                throw new Exception();
            }
            file = new File(path);
        } catch (Exception e) {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.SYNTAX_ERR);
            return true;
        }
        if (!file.exists()) {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.NOT_FOUND_ERR);
            return true;
        }
        final File source = file;
        new Thread() {
            @Override
            public final void run() {
                FileReader.this.fireEventWithData("onLoadStart", true);
                String result = "";
                try (FileInputStream stream = new FileInputStream(source)) {
                    // The buffer is sized to the file's current length. readFully throws
                    // EOFException if fewer bytes arrive, for example when the file shrinks, and
                    // that fires onLoadError.
                    byte[] buffer = new byte[(int) source.length()];
                    new DataInputStream(stream).readFully(buffer);
                    if (mode.equals("readAsText")) {
                        // The bytes are decoded with the platform default charset, which is UTF-8
                        // on Android.
                        result = new String(buffer);
                    } else {
                        String type = URLConnection.guessContentTypeFromName(source.getName());
                        // The type is guessed from the file name's extension, with
                        // application/octet-stream as the fallback. NO_WRAP keeps the base64 on
                        // one line, so a file holding "hi" becomes "data:<type>;base64,aGk=".
                        result = "data:" + (type == null ? "application/octet-stream" : type) + ";base64," + Base64.encodeToString(buffer, Base64.NO_WRAP);
                    }
                    Map<String, Object> evt = new HashMap<>();
                    Map<String, Object> target = new HashMap<>();
                    target.put("result", result);
                    evt.put("target", target);
                    FileReader.this.fireEventWithData("onLoad", evt);
                } catch (Exception e) {
                    FileReader.this.fireEventWithData("onLoadError", true);
                    // After an error, onLoadEnd still fires, but with an empty result.
                    result = "";
                }
                Map<String, Object> ev = new HashMap<>();
                Map<String, Object> target = new HashMap<>();
                target.put("result", result);
                ev.put("target", target);
                FileReader.this.fireEventWithData("onLoadEnd", ev);
            }
        }.start();
        return true;
    }

    private boolean readAsText(String txId, JSONObject arg) {
        return startRead(txId, arg, "readAsText");
    }
}
