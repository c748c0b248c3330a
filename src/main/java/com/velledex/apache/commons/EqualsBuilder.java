package com.velledex.apache.commons;

/** Apache Commons Lang's EqualsBuilder under this tree's name. */
public class EqualsBuilder extends org.apache.commons.lang3.builder.EqualsBuilder {
}
