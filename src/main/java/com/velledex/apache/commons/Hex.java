package com.velledex.apache.commons;

/** Apache Commons Codec's Hex under this tree's name. */
public class Hex extends org.apache.commons.codec.binary.Hex {
}
