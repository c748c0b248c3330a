package com.velledex.utilities.file;

/**
 * Provides sequential reads of files in a directory.
 *
 */
public interface DirectoryReaderAPI {

    /**
     * Reads the next file in the directory.
     *
     * @param modifiedTime The first element of this array (if present) is set to the file's modified time.
     * @return The file name (relative, not full path) or null if no more files.
     */
    String readNext(final long[] modifiedTime);

    /**
     * Closes the directory.
     */
    void close();
}
