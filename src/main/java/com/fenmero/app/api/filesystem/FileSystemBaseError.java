/*
 * Numeric error codes that the filesystem handlers send as rejection results.
 */
package com.fenmero.app.api.filesystem;

class FileSystemBaseError {
    static final int NOT_FOUND_ERR = 1;
    static final int SECURITY_ERR = 2;
    static final int SYNTAX_ERR = 8;
    static final int PATH_EXISTS_ERR = 12;
}
