package com.velledex.utilities;

import com.velledex.utilities.exceptions.AlreadyExistsException;

import java.io.File;

/**
 * This class is a method for producing unique filenames for files that already exist on disk.
 * Note that this class is not a way to generate random filenames without regard to existing files.
 * For example, for filenames "/etc/test.txt" and default maxCounter value, repeated method calls will return:
 *    "/etc/test[1].txt", then: "/etc/test[2].txt", then: "/etc/test[3].txt"
 */
public class UniqueFilename {
    /**
     * Counters from 1 to maxCounter - 1 are tried, so the default stops after "[999]".
     */
    private static final int DEFAULT_MAX_COUNTER=1000;
    private final String _filename;

    /**
     * Constructor for UniqueFilename.
     * Determine a unique filename for the passed in filename.
     * @param filename
     * @param maxCounter the maximum value of the counter appended to the filename
     * @throws AlreadyExistsException if a unique filename cannot be constructed
     */
    public UniqueFilename(final String filename, final int maxCounter) throws AlreadyExistsException {
        // The name is chosen once, at construction. Nothing is created or reserved on disk, so the
        // file may exist by the time it is used.
        _filename=generateFilename(filename, maxCounter);
    }

    /**
     * Constructor for UniqueFilename using default maxCounter value
     * @param filename
     * @throws AlreadyExistsException
     */
    public UniqueFilename(final String filename) throws AlreadyExistsException {
        this(filename, DEFAULT_MAX_COUNTER);
    }

    /**
     * toString, returns the generated the unique filename
     */
    public String toString() {
        return _filename;
    }

    /**
     * Constructor helper function to split a filename and extension.
     * @return Array with 2 entries of filename (index 0) and extension (index 1)
         */
    private String[] splitFilename (String filename) {
        String[] splitted = new String[2];
        // The split is at the last dot of the file's own name, so "a.tar.gz" becomes "a.tar[1].gz".
        int lastDotLoc = filename.lastIndexOf('.');
        // A dot in a directory name is no extension
        if (lastDotLoc > filename.lastIndexOf(File.separatorChar)) {
            try {
                splitted[0] = filename.substring(0, lastDotLoc);
                splitted[1] = filename.substring(lastDotLoc + 1);
            }
            catch (IndexOutOfBoundsException e) {
                // shouldn't happen here
                splitted = null;
            }
        } else {
            // no extension
            splitted[0] = filename;

        }
        return splitted;
    }

    /**
     * Creates a File out of the given filename (parm), and
     * if the filename exists, basename filename and counter up to maxCounter value and generate
     * filename; if unique filename cannot be generated then throw AlreadyExistsException
     */
    private String generateFilename (String filename, final int maxCounter) throws AlreadyExistsException {

        // If the name does not exist, or names a directory, it is returned unchanged.
        File testFile = new File (filename);

        // Now check to see if the file exists
        if (testFile.exists() && testFile.isFile()) {

            // filename exists, let's try to make a unique filename
            String []splittedFilename = splitFilename (filename);

            if (splittedFilename != null) {

                // decrement by 1 because we already checked index 0
                for (int i = 1; i < maxCounter; i++) {

                    FilenameConstructor filenameConstructor = new FilenameConstructor(splittedFilename, i);

                    testFile = new File (filenameConstructor.toString());

                    // A candidate counts as taken if it exists as either a file or a directory.
                    if (!testFile.exists()) {
                        // We have found a unique filename
                        break;
                    }
                }
            }
        }

        // testFile is now the last candidate tried. If maxCounter is 1 or less, the loop never
        // runs and the original existing file causes this throw.
        if (testFile.exists() && testFile.isFile()) {
            throw new AlreadyExistsException ("Unable to construct unique filename for " +filename);
        }

        return testFile.toString();
    }


    private final static class FilenameConstructor {

        private final String _filename;

        /**
         * Constructor
         * @param filenameTuple
         * @param counterUp the counter value appended to the filename
         */
        public FilenameConstructor(final String[] filenameTuple, final int counterUp) {
            // Just concatenate: filename + counter + extension
            StringBuilder sb = new StringBuilder();
            // A name with no dot gets no extension, so "notes" becomes "notes[1]". A trailing dot
            // keeps an empty extension, so "a." becomes "a[1].".
            sb.append(filenameTuple[0]).append("[").append(String.valueOf(counterUp)).append("]")
                    .append(((filenameTuple[1] == null) ? "" : "." + filenameTuple[1]));

            _filename = sb.toString();
        }

        /**
         * toString, returns the constructed filename
         */
        public String toString() {
            return _filename;
        }
    }
}
