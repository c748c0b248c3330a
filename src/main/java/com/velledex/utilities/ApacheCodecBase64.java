package com.velledex.utilities;

/** Apache Commons Codec's Base64 under this tree's name. */
public class ApacheCodecBase64 extends org.apache.commons.codec.binary.Base64 {
}
