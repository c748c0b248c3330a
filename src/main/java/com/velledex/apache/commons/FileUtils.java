package com.velledex.apache.commons;

/** Apache Commons IO's FileUtils under this tree's name. */
public class FileUtils extends org.apache.commons.io.FileUtils {
}
