package com.velledex.utilities.file;

import java.io.File;

/**
 * Reads sequentially through a directory.
 * 
 */
public class DefaultDirectoryReader implements DirectoryReaderAPI {

    /**
     * Index of the next entry; it is never reset, so each reader makes a single pass.
     */
    private int           listingPosition = 0;
    private final File[]  listing;

    public DefaultDirectoryReader(final String fullname, final Long maxLastAccessTimeAge) {
        this(new File(fullname), maxLastAccessTimeAge);
    }

    /**
     * maxLastAccessTimeAge is ignored. listFiles() returns null for a non-directory or on I/O
     * error, and readNext then reports no entries.
     */
    public DefaultDirectoryReader(final File file, final Long maxLastAccessTimeAge) {
        listing = file.listFiles();
    }

    /**
     * Reads the next file in the directory.
     * @param modifiedTime The first element of this array (if present) is set to the file's modified time.
     * @return The file name (relative, not full path) or null if no more files.
     */
    @Override
    public String readNext(final long[] modifiedTime) {
        String name = null;
        if (listing != null && listingPosition < listing.length) {

            final File file = listing[listingPosition++];
            if (modifiedTime != null && modifiedTime.length > 0) {
                modifiedTime[0] = file.lastModified();
            }

            name = file.getName();
        }
        return name;
    }

    /**
     * Nothing to close; the listing is read up front.
     */
    @Override
    public void close() {
    }

}
