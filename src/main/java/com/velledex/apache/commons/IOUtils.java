package com.velledex.apache.commons;

/** Apache Commons IO's IOUtils under this tree's name. */
public class IOUtils extends org.apache.commons.io.IOUtils {
}
