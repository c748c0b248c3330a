/*
 * Immutable pair of a path string and a free-space figure, both fixed at construction and read
 * through getters.
 */
package com.velledex.utilities.file;

public class FileAttributes {

    private final String path;
    private final long   freeSpace;

    public FileAttributes(final String path, final long freeSpace) {
        this.path = path;
        this.freeSpace = freeSpace;
    }

    public String getPath() {
        return path;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

}
