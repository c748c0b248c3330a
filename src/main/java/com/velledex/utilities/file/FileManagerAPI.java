/*
 * Returns FileAttributes for a given file, declaring NotFoundException as its checked failure.
 */
package com.velledex.utilities.file;

import com.velledex.utilities.exceptions.NotFoundException;

import java.io.File;

public interface FileManagerAPI {

    public FileAttributes getFileAttributes(final File file) throws NotFoundException;
}
