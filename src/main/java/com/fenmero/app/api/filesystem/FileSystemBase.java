/*
 * Base class for the filesystem APIs. It adds static helpers that classify a path as temporary or
 * persistent, delete a tree, and copy a tree. The delete and copy helpers report only a boolean,
 * and callers turn false into a FileSystemBaseError code.
 */
package com.fenmero.app.api.filesystem;

import android.content.Context;

import com.fenmero.app.api.core.ApiBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileSystemBase extends ApiBase {

    public FileSystemBase(Context context) {
        super(context);
    }

    /**
     * Classifies by string prefix: a path under the internal or external cache directory, such as
     * <cacheDir>/img.png, is "temporary", and any other path is "persistent".
     */
    static String getStorageType(Context context, File file) {
        String path = file.getAbsolutePath();
        if (path.startsWith(context.getCacheDir().getAbsolutePath())) {
            return "temporary";
        }
        File external = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, so only the
        // internal cache is compared in that case.
        if (external != null) {
            if (path.startsWith(external.getAbsolutePath())) {
                return "temporary";
            }
        }

        return "persistent";
    }

    /**
     * A path that does not exist counts as already deleted and returns true.
     */
    static boolean deleteRecursively(File res) {
        if (!res.exists()) {
            return true;
        }
        if (res.isFile()) {
            return res.delete();
        }
        // Children are deleted first because File.delete fails on a non-empty directory. The first
        // failure returns false and leaves the remaining entries in place.
        if (res.isDirectory()) {
            File[] files = res.listFiles();
            for (File file : files) {
                if (!deleteRecursively(file)) {
                    return false;
                }
            }
            return res.delete();
        }
        // Returns false for a path that exists but is neither a regular file nor a directory.
        return false;
    }

    /**
     * Refuses to overwrite: an existing target returns false before anything is written.
     */
    static boolean copyRecursively(File sourceLocation, File targetDir, String name) {
        File targetLocation = new File(targetDir, name);
        if (targetLocation.exists()) {
            return false;
        }
        if (sourceLocation.isFile()) {
            boolean createdDest = false;
            try {
                createdDest = targetLocation.createNewFile();
            } catch (IOException e) {
            }
            // If the target cannot be created, either through a false return or an IOException,
            // the copy stops before any stream is opened.
            if (!createdDest) {
                return false;
            }
            boolean result = true;
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new BufferedInputStream(new FileInputStream(sourceLocation));
                out = new BufferedOutputStream(new FileOutputStream(targetLocation));

                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } catch (Exception e) {
                // A read or write failure leaves a partial target file; copyEntry deletes it
                // afterwards.
                result = false;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
            }
            return result;
        } else if (sourceLocation.isDirectory()) {
            File[] files = sourceLocation.listFiles();
            // mkdir does not create parents, so targetDir must already exist. An empty source
            // directory returns true once mkdir succeeds.
            boolean result = targetLocation.mkdir();
            if (result == false) {
                return false;
            }
            for (int i = 0; i < files.length; i++) {
                // Each child is copied under its own name inside the new directory, which recurses
                // through the whole tree.
                result = copyRecursively(files[i], targetLocation, files[i].getName());
                if (result == false) {
                    return false;
                }
            }
            return result;
        }
        return false;
    }
}
