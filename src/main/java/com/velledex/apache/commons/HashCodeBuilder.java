package com.velledex.apache.commons;

/** Apache Commons Lang's HashCodeBuilder under this tree's name. */
public class HashCodeBuilder extends org.apache.commons.lang3.builder.HashCodeBuilder {
}
