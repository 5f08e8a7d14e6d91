/*
 * Exposes the app's storage directories to callers through named methods that the constructor
 * registers on the base class. Each handler answers a transaction by its id, either resolving it
 * with a path or a map, or rejecting it with an error code. The external roots can be absent, so
 * those handlers reject instead of resolving. requestFileSystem reads a numeric type from the
 * arguments and picks either the cache directory or the files directory. Every handler returns
 * true whether it resolves or rejects.
 */
package com.fenmero.app.api.filesystem;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class FileSystemFactory extends FileSystemBase {

    /**
     * The handlers are reachable only under these five names. Only requestFileSystem reads its
     * args; the other four ignore them.
     */
    public FileSystemFactory(Context context) {
        super(context);
        registerMethod("requestFileSystem", (transactionId, args) -> replyRequestFileSystem(transactionId, args));
        registerMethod("getApplicationFilesRoot", (transactionId, args) -> replyFilesRoot(transactionId, args));
        registerMethod("getApplicationExternalFilesRoot", (transactionId, args) -> replyExternalFilesRoot(transactionId, args));
        registerMethod("getApplicationCacheRoot", (transactionId, args) -> replyCacheRoot(transactionId, args));
        registerMethod("getApplicationExternalCacheRoot", (transactionId, args) -> replyExternalCacheRoot(transactionId, args));
    }

    private boolean replyCacheRoot(String transactionId, JSONObject args) {
        resolveTransactionWithResult(transactionId, context.getCacheDir().getAbsolutePath());
        return true;
    }

    private boolean replyExternalCacheRoot(String transactionId, JSONObject args) {
        File cache = context.getExternalCacheDir();
        if (cache != null) {
            resolveTransactionWithResult(transactionId, cache.getAbsolutePath());
        } else {
            // external storage not available
            rejectTransactionWithResult(transactionId, FileSystemBaseError.NOT_FOUND_ERR);
        }
        return true;
    }

    private boolean replyExternalFilesRoot(String transactionId, JSONObject args) {
        // Passing null asks for the top-level app-specific external files directory rather than a
        // typed subdirectory.
        File cache = context.getExternalFilesDir(null);
        if (cache != null) {
            resolveTransactionWithResult(transactionId, cache.getAbsolutePath());
        } else {
            // external storage not available
            rejectTransactionWithResult(transactionId, FileSystemBaseError.NOT_FOUND_ERR);
        }
        return true;
    }

    private boolean replyFilesRoot(String transactionId, JSONObject args) {
        resolveTransactionWithResult(transactionId, context.getFilesDir().getAbsolutePath());
        return true;
    }

    private boolean replyRequestFileSystem(String transactionId, JSONObject args) {

        int type;
        File root;

        try {
            // A missing key makes getInt throw, and so does a value that cannot be read as an int;
            // both cases end in the rejection below.
            type = args.getInt("type");
        } catch (Exception e) {
            // missing or malformed "type" argument
            rejectTransactionWithResult(transactionId, FileSystemBaseError.SYNTAX_ERR);
            return true;
        }

        String name;
        // Type 0 is temporary storage backed by the cache directory, and type 1 is persistent
        // storage backed by the files directory. For example, type 1 yields the name "persistent"
        // and a root_path equal to the files directory's absolute path.
        switch (type) {
            case 0:
                root = context.getCacheDir();
                name = "temporary";
                break;
            case 1:
                root = context.getFilesDir();
                name = "persistent";
                break;
            default:
                // unsupported file system type
                rejectTransactionWithResult(transactionId, 11);
                return true;
        }

        // root_name is only the directory's last path segment, while root_path is the full
        // absolute path of that same directory.
        HashMap<String, String> result = new HashMap<>();
        result.put("name", name);
        result.put("root_name", root.getName());
        result.put("root_path", root.getAbsolutePath());
        resolveTransactionWithResult(transactionId, result);

        return true;
    }

}
