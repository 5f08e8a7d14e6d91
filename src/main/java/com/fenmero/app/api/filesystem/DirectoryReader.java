/*
 * Lists the immediate children of one directory for readEntries, without recursing. Each child is
 * described by isDirectory, isFile, name and absolute path.
 */
package com.fenmero.app.api.filesystem;

import android.content.Context;
import android.text.TextUtils;

import com.fenmero.app.utilities.UrlUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DirectoryReader extends FileSystemBase {

    public DirectoryReader(Context context) {
        super(context);
        this.registerMethod("readEntries", (String txId, JSONObject arg) -> this.listEntries(txId, arg));
    }

    private boolean listEntries(String txId, JSONObject arg) {
        File dir = null;
        try {
            String path = arg.getString("path");
            path = UrlUtility.getPathOrEmpty(path);
            if (TextUtils.isEmpty(path)) {
                throw new Exception();
            }
            dir = new File(path);
        } catch (Exception e) {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.SYNTAX_ERR);
            return true;
        }
        if (!dir.exists()) {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.NOT_FOUND_ERR);
            return true;
        }
        // listFiles returns null when the path is a file or cannot be read, so that case also
        // reports NOT_FOUND_ERR. An empty directory resolves with an empty list.
        File[] files = dir.listFiles();
        if (files == null) {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.NOT_FOUND_ERR);
            return true;
        }
        List<Map<String, Object>> entries = new ArrayList<>();
        // Entries keep the order listFiles returns, which is not sorted or guaranteed.
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // The check drops children removed between listing and describing them.
            if (file.exists()) {
                Map<String, Object> entry = new HashMap<>();
                entries.add(entry);
                entry.put("isDirectory", file.isDirectory());
                entry.put("isFile", file.isFile());
                entry.put("name", file.getName());
                entry.put("fullPath", file.getAbsolutePath());
            }
        }
        this.resolveTransactionWithResult(txId, entries);
        return true;
    }

}
