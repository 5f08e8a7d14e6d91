/*
 * Provides entry operations shared by files and directories. The constructor registers getParent,
 * moveTo, copyTo and remove, so every subclass built through it exposes them next to its own
 * handlers. Each handler first validates its arguments, reporting missing or empty values as
 * SYNTAX_ERR. It then checks existence in a fixed order, performs one disk operation, and resolves
 * with a description of the resulting entry or rejects with a FileSystemBaseError code. Copy and
 * move both require the destination name to be free and never overwrite.
 */
package com.fenmero.app.api.filesystem;

import android.content.Context;
import android.text.TextUtils;

import com.fenmero.app.utilities.UrlUtility;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class FileEntryBase extends FileSystemBase {

    FileEntryBase(Context context) {
        super(context);
        this.registerMethod("getParent", (String txId, JSONObject arg) -> this.getParentEntry(txId, arg));
        this.registerMethod("moveTo", (String txId, JSONObject arg) -> this.moveEntry(txId, arg));
        this.registerMethod("copyTo", (String txId, JSONObject arg) -> this.copyEntry(txId, arg));
        this.registerMethod("remove", (String txId, JSONObject arg) -> this.removeEntry(txId, arg));
    }

    /**
     * The checks run in order: source exists, destination parent exists, destination name free.
     * The result describes the new copy, including its storage type, modification time and size.
     */
    private boolean copyEntry(String txId, JSONObject arg) {
        File srcFile = null;
        File destDir = null;
        String newName = null;
        try {
            String fullPath = arg.getString("fullPath");
            String parentPath = arg.getString("parentPath");
            newName = arg.getString("newName");
            fullPath = UrlUtility.getPathOrEmpty(fullPath);
            parentPath = UrlUtility.getPathOrEmpty(parentPath);
            if (TextUtils.isEmpty(fullPath) || TextUtils.isEmpty(parentPath) || TextUtils.isEmpty(newName)) {
                throw new Exception();
            }
            srcFile = new File(fullPath);
            destDir = new File(parentPath);
        } catch (Exception e) {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.SYNTAX_ERR);
            return true;
        }
        if (!srcFile.exists()) {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.NOT_FOUND_ERR);
            return true;
        }
        if (!destDir.exists()) {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.NOT_FOUND_ERR);
            return true;
        }
        File destFile = new File(destDir, newName);
        if (destFile.exists()) {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.PATH_EXISTS_ERR);
            return true;
        }
        // copyRecursively copies a single file or a whole directory tree to destDir/newName.
        if (copyRecursively(srcFile, destDir, newName)) {
            Map<String, Object> result = new HashMap<>();
            result.put("name", newName);
            result.put("fullPath", destFile.getAbsolutePath());
            result.put("type", FileSystemBase.getStorageType(this.context, destFile));
            result.put("lastModifiedDate", destFile.lastModified());
            result.put("size", destFile.length());
            this.resolveTransactionWithResult(txId, result);
        } else {
            // A failed copy can leave a partial file or tree behind. Removing it before rejecting
            // lets a retry succeed instead of hitting PATH_EXISTS_ERR.
            if (destFile.exists()) {
                deleteRecursively(destFile);
            }
            this.rejectTransactionWithResult(txId, FileSystemBaseError.SECURITY_ERR);
        }
        return true;
    }

    private boolean getParentEntry(String txId, JSONObject arg) {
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
        // getParentFile returns null for a path with no parent part, such as "/", which is
        // reported as NOT_FOUND_ERR.
        File parent = file.getParentFile();
        if (parent == null) {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.NOT_FOUND_ERR);
            return true;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("name", parent.getName());
        result.put("fullPath", parent.getAbsolutePath());
        this.resolveTransactionWithResult(txId, result);
        return true;
    }

    /**
     * Unlike copyEntry, this does not check that the destination parent exists. A missing parent
     * makes renameTo fail, which is reported as SECURITY_ERR.
     */
    private boolean moveEntry(String txId, JSONObject arg) {
        File srcFile = null;
        File destFile = null;
        String newName = null;
        try {
            String fullPath = arg.getString("fullPath");
            String parentPath = arg.getString("parentPath");
            newName = arg.getString("newName");
            fullPath = UrlUtility.getPathOrEmpty(fullPath);
            parentPath = UrlUtility.getPathOrEmpty(parentPath);
            if (TextUtils.isEmpty(fullPath) || TextUtils.isEmpty(parentPath) || TextUtils.isEmpty(newName)) {
                throw new Exception();
            }
            srcFile = new File(fullPath);
            destFile = new File(parentPath, newName);
        } catch (Exception e) {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.SYNTAX_ERR);
            return true;
        }
        if (!srcFile.exists()) {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.NOT_FOUND_ERR);
            return true;
        }
        if (destFile.exists()) {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.PATH_EXISTS_ERR);
            return true;
        }
        // renameTo moves in a single call and returns false rather than throwing when the move
        // cannot be made, for example across filesystems.
        if (srcFile.renameTo(destFile)) {
            Map<String, Object> result = new HashMap<>();
            result.put("name", newName);
            result.put("fullPath", destFile.getAbsolutePath());
            result.put("type", FileSystemBase.getStorageType(this.context, destFile));
            result.put("lastModifiedDate", destFile.lastModified());
            result.put("size", destFile.length());
            this.resolveTransactionWithResult(txId, result);
        } else {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.SECURITY_ERR);
        }
        return true;
    }

    /**
     * Deletes only files and empty directories. A non-empty directory is refused with SECURITY_ERR
     * and nothing in it is touched; removeRecursively handles whole trees.
     */
    private boolean removeEntry(String txId, JSONObject arg) {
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
        if (file.isDirectory()) {
            String[] files = file.list();
            // If the directory cannot be listed, list returns null, the emptiness check is
            // skipped, and delete decides the outcome.
            if (files != null && files.length > 0) {
                this.rejectTransactionWithResult(txId, FileSystemBaseError.SECURITY_ERR);
                return true;
            }
        }
        if (file.delete()) {
            this.resolveTransaction(txId);
        } else {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.SECURITY_ERR);
        }
        return true;
    }
}
