/*
 * Handles requests made relative to a directory. getFile and getDirectory join a base fullPath
 * with a relative name and apply create and exclusive rules before resolving with the entry's name
 * and absolute path. removeRecursively deletes a whole tree. Because super runs FileEntryBase's
 * constructor first, this class also carries the getParent, moveTo, copyTo and remove handlers
 * registered there. Failures are reported as FileSystemBaseError codes: SYNTAX_ERR for bad
 * arguments, NOT_FOUND_ERR, PATH_EXISTS_ERR, and SECURITY_ERR when a disk operation fails.
 */
package com.fenmero.app.api.filesystem;

import android.content.Context;
import android.text.TextUtils;

import com.fenmero.app.utilities.UrlUtility;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DirectoryEntry extends FileEntryBase {

    public DirectoryEntry(Context context) {
        super(context);
        this.registerMethod("getFile", (String txId, JSONObject arg) -> openOrCreateFile(txId, arg));
        this.registerMethod("getDirectory", (String txId, JSONObject arg) -> this.openOrCreateDirectory(txId, arg));
        this.registerMethod("removeRecursively", (String txId, JSONObject arg) -> this.removeDirectoryRecursively(txId, arg));
    }

    /**
     * If the entry exists and create is false, it resolves. If it is missing and create is false,
     * NOT_FOUND_ERR. If it is missing and create is true, it is made or SECURITY_ERR is returned.
     * If it exists with both create and exclusive, PATH_EXISTS_ERR. If it exists with create but
     * not exclusive, it resolves.
     */
    private boolean openOrCreateDirectory(String txId, JSONObject arg) {
        File dir = null;
        boolean create = false;
        boolean exclusive = false;
        try {
            String fullPath = arg.optString("fullPath", "");
            String destName = arg.optString("path", "");
            create = arg.optBoolean("create", false);
            exclusive = arg.optBoolean("exclusive", false);
            // Missing keys arrive as "" through optString, and an empty base after conversion or
            // an empty name becomes SYNTAX_ERR. A null options object throws inside the same try
            // and is reported the same way.
            fullPath = UrlUtility.getPathOrEmpty(fullPath);
            if (TextUtils.isEmpty(fullPath) || TextUtils.isEmpty(destName)) {
                throw new Exception();
            }
            dir = new File(fullPath, destName);
        } catch (Exception e) {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.SYNTAX_ERR);
            return true;
        }
        boolean exists = dir.exists();
        if (!exists && !create) {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.NOT_FOUND_ERR);
            return true;
        }

        if (!exists) {
            try {
                // mkdirs also creates missing intermediate directories: base /x with path "a/b"
                // creates /x/a and then /x/a/b, and returns false if any step fails.
                if (!dir.mkdirs()) {
                    throw new Exception();
                }
            } catch (Exception e) {
                this.rejectTransactionWithResult(txId, FileSystemBaseError.SECURITY_ERR);
                return true;
            }
        } else {
            if (create && exclusive) {
                this.rejectTransactionWithResult(txId, FileSystemBaseError.PATH_EXISTS_ERR);
                return true;
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("name", dir.getName());
        result.put("fullPath", dir.getAbsolutePath());
        this.resolveTransactionWithResult(txId, result);
        return true;
    }


    /**
     * Follows the same create and exclusive rules as openOrCreateDirectory, but reads the relative
     * name from "filePath" instead of "path".
     */
    private boolean openOrCreateFile(String txId, JSONObject arg) {
        File file = null;
        boolean create = false;
        boolean exclusive = false;
        try {
            String fullPath = arg.optString("fullPath", "");
            String destPath = arg.optString("filePath", "");
            create = arg.optBoolean("create", false);
            exclusive = arg.optBoolean("exclusive", false);
            fullPath = UrlUtility.getPathOrEmpty(fullPath);
            if (TextUtils.isEmpty(fullPath) || TextUtils.isEmpty(destPath)) {
                throw new Exception();
            }

            file = new File(fullPath, destPath);
        } catch (Exception e) {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.SYNTAX_ERR);
            return true;
        }
        boolean exists = file.exists();
        if (!exists && !create) {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.NOT_FOUND_ERR);
            return true;
        }

        if (!exists) {
            try {
                // Unlike mkdirs, createNewFile does not create parent directories, so a missing
                // parent throws IOException and becomes SECURITY_ERR. It also returns false if the
                // file appeared after the exists check.
                if (!file.createNewFile()) {
                    throw new Exception();
                }
            } catch (Exception e) {
                this.rejectTransactionWithResult(txId, FileSystemBaseError.SECURITY_ERR);
                return true;
            }
        } else {
            if (create && exclusive) {
                this.rejectTransactionWithResult(txId, FileSystemBaseError.PATH_EXISTS_ERR);
                return true;
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("name", file.getName());
        result.put("fullPath", file.getAbsolutePath());
        this.resolveTransactionWithResult(txId, result);
        return true;
    }

    private boolean removeDirectoryRecursively(String txId, JSONObject arg) {
        File dir = null;
        try {
            // Unlike the two handlers above, fullPath is required here through getString and names
            // the directory itself rather than a base.
            String fullPath = arg.getString("fullPath");
            fullPath = UrlUtility.getPathOrEmpty(fullPath);
            if (TextUtils.isEmpty(fullPath)) {
                throw new Exception();
            }
            dir = new File(fullPath);
        } catch (Exception e) {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.SYNTAX_ERR);
            return true;
        }
        if (!dir.exists()) {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.NOT_FOUND_ERR);
            return true;
        }
        // deleteRecursively stops at the first entry it cannot delete, so a SECURITY_ERR can leave
        // the tree partly removed.
        if (deleteRecursively(dir)) {
            this.resolveTransaction(txId);
        } else {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.SECURITY_ERR);
        }
        return true;
    }
}
