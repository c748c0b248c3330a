/*
 * Lists the files of one directory that a caller's filter accepts, reading entry names one at a
 * time through a reader from a DirectoryReaderFactoryAPI. Each listFiles variant creates a reader,
 * loops until readNext returns null, collects accepted entries as File objects under the
 * directory, and closes the reader in finally. A null directory or factory yields an empty list. A
 * failure to create the reader is logged and also returns an empty list, since only the factory
 * call declares IOException.
 */
package com.velledex.utilities.file;

import com.velledex.utilities.logging.MoboLogger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class DirectoryFilter {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(DirectoryFilter.class.getName());

    private final File directory;
    private final DirectoryReaderFactoryAPI factory;
    /**
     * Handed to the factory unchanged each time a reader is created.
     */
    private final Long maxLastAccessTimeAge;
    /**
     * When true, the FileFilter variant copies each entry's reported modified time onto the file
     * before filtering it.
     */
    private final boolean useLastAccessTime;

    public DirectoryFilter(final File directory, final DirectoryReaderFactoryAPI factory) {
        this(directory, factory, null, false);
    }

    public DirectoryFilter(final String directoryFullname, final DirectoryReaderFactoryAPI factory) {
        this(directoryFullname, factory, null, false);
    }

    public DirectoryFilter(final File directory, final DirectoryReaderFactoryAPI factory, final Long maxLastAccessTimeAge, final boolean useLastAccessTime) {
        this.directory = directory;
        this.factory = factory;
        this.maxLastAccessTimeAge = maxLastAccessTimeAge;
        this.useLastAccessTime = useLastAccessTime;
    }

    public DirectoryFilter(final String directoryFullname, final DirectoryReaderFactoryAPI factory, final Long maxLastAccessTimeAge, final boolean useLastAccessTime) {
        // A null path name becomes a null directory, so both listFiles methods then return an
        // empty list.
        this(directoryFullname == null ? null : new File(directoryFullname), factory, maxLastAccessTimeAge, useLastAccessTime);
    }

    /**
     * @return a list of matching files.
     */
    public List<File> listFiles(final FilenameFilter filter) {
        final List<File> files = new LinkedList<>();
        if (directory != null && factory != null) {
            DirectoryReaderAPI dr = null;
            try {
                dr = factory.makeDirectoryReader(directory, maxLastAccessTimeAge);

                String name = null;
                // Passing null asks the reader not to report modified times; this filter sees only
                // the directory and the name.
                while ((name = dr.readNext(null)) != null) {
                    if (filter.accept(directory, name)) {
                        files.add(new File(directory, name));
                    }
                }
            } catch (final FileNotFoundException fnf) {
                // FileNotFoundException is caught before its superclass IOException, so an
                // unreadable directory is logged only at debug level instead of warn.
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Cannot read " + directory);
                }
            } catch (final IOException ioe) {
                LOGGER.warn("Error getting DirectoryReader", ioe);
            } finally {
                if (dr != null) {
                    // Closing in finally releases the reader even when the filter throws an
                    // unchecked exception out of the loop.
                    dr.close();
                }
            }
        }
        return files;
    }

    public List<File> listFiles(final FileFilter filter) {
        final List<File> files = new LinkedList<>();
        if (directory != null && factory != null) {
            DirectoryReaderAPI dr = null;
            try {
                dr = factory.makeDirectoryReader(directory, maxLastAccessTimeAge);

                File file;
                String name = null;
                // A one-element out-parameter reused on every iteration; the reader writes each
                // entry's modified time into slot 0.
                final long[] modifiedTime = { 0L };
                while ((name = dr.readNext(modifiedTime)) != null) {
                    try {
                        file = new File(directory, name);
                        if (useLastAccessTime) {
                            final long lastModified = modifiedTime[0];
                            // A time of 0 is skipped; File.lastModified reports 0 for a file that
                            // no longer exists, for example.
                            if (lastModified > 0L) {
                                if (!file.setLastModified(lastModified)) {
                                    LOGGER.debug("Failed to set last modified time: {}", file);
                                }
                            }
                        }
                        if (filter.accept(file)) {
                            files.add(file);
                        }
                    } catch (final Exception e) {
                        // Per-entry failures, including unchecked ones from the filter, are logged
                        // and skipped, so one bad entry does not end the listing.
                        LOGGER.warn("Error analyzing file, ignoring: {}, {}", name, e.getMessage());
                    }
                }
            } catch (final FileNotFoundException fnf) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Cannot read " + directory);
                }
            } catch (final IOException ioe) {
                LOGGER.warn("Error getting DirectoryReader", ioe);
            } finally {
                if (dr != null) {
                    dr.close();
                }
            }
        }
        return files;
    }

}
