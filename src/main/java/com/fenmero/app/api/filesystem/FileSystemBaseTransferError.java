/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.fenmero.app.api.filesystem;

class FileSystemBaseTransferError {
}
