/*
 * Creates directory readers from a File or a path name; creation may fail with IOException.
 */
package com.velledex.utilities.file;

import java.io.File;
import java.io.IOException;

public interface DirectoryReaderFactoryAPI {

    DirectoryReaderAPI makeDirectoryReader(final File directory, final Long maxLastAccessTimeAge) throws IOException;

    DirectoryReaderAPI makeDirectoryReader(final String fullname, final Long maxLastAccessTimeAge) throws IOException;
}
