/*
 * Describes a single file for both createWriter and file. Both share describeFileEntry and give
 * identical results: the caller's name, the absolute path, the storage type, the modification time
 * and the size.
 */
package com.fenmero.app.api.filesystem;

import android.content.Context;
import android.text.TextUtils;

import com.fenmero.app.utilities.UrlUtility;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FileEntry extends FileEntryBase {

    public FileEntry(Context context) {
        super(context);
        this.registerMethod("createWriter", (String txId, JSONObject arg) -> this.createWriter(txId, arg));
        this.registerMethod("file", (String txId, JSONObject arg) -> this.getFileMetadata(txId, arg));
    }

    private boolean createWriter(String txId, JSONObject arg) {
        return describeFileEntry(txId, arg);
    }

    private boolean describeFileEntry(String txId, JSONObject arg) {
        String name = null;
        File file = null;
        try {
            // The returned name is echoed from the options, not taken from the path, so it can
            // differ from the file's real name.
            name = arg.getString("name");
            String path = arg.getString("fullPath");
            path = UrlUtility.getPathOrEmpty(path);
            if (TextUtils.isEmpty(path) || TextUtils.isEmpty(name)) {
                throw new Exception();
            }
            file = new File(path);
        } catch (Exception e) {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.SYNTAX_ERR);
            return true;
        }
        long lastModifiedDate = 0;
        long size = 0;
        // A path that does not exist still resolves, with lastModifiedDate and size of 0, instead
        // of NOT_FOUND_ERR.
        if (file.exists()) {
            lastModifiedDate = file.lastModified();
            size = file.length();
        }
        Map<String, Object> result = new HashMap<>();
        result.put("name", name);
        result.put("fullPath", file.getAbsolutePath());
        result.put("type", FileSystemBase.getStorageType(this.context, file));
        result.put("lastModifiedDate", lastModifiedDate);
        result.put("size", size);
        this.resolveTransactionWithResult(txId, result);
        return true;
    }

    private boolean getFileMetadata(String txId, JSONObject arg) {
        return describeFileEntry(txId, arg);
    }
}
