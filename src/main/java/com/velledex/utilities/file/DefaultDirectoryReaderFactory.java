/*
 * Factory that returns a DefaultDirectoryReader for either a File or a path name, passing the age
 * argument through unchanged; neither method throws IOException itself.
 */
package com.velledex.utilities.file;

import java.io.File;
import java.io.IOException;

public class DefaultDirectoryReaderFactory implements DirectoryReaderFactoryAPI {

    @Override
    public DirectoryReaderAPI makeDirectoryReader(final File directory, final Long maxLastAccessTimeAge) throws IOException {
        return new DefaultDirectoryReader(directory, maxLastAccessTimeAge);
    }

    @Override
    public DirectoryReaderAPI makeDirectoryReader(final String fullname, final Long maxLastAccessTimeAge) throws IOException {
        return new DefaultDirectoryReader(fullname, maxLastAccessTimeAge);
    }
}
