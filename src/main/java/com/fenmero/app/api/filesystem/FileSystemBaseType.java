/*
 * Declares an empty final package-private class with no members.
 */
package com.fenmero.app.api.filesystem;

final class FileSystemBaseType {
}
