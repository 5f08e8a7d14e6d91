/*
 * Filesystem API that registers no handlers of its own beyond its base.
 */
package com.fenmero.app.api.filesystem;

import android.content.Context;

public class FileSystem extends FileSystemBase {

    public FileSystem(Context context) {
        super(context);
    }
}
