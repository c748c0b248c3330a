package com.velledex.apache.commons;

/** Apache Commons Lang's ArrayUtils under this tree's name. */
public class ArrayUtils extends org.apache.commons.lang3.ArrayUtils {
}
