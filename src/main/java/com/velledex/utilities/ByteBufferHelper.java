package com.velledex.utilities;

import java.nio.Buffer;

/**
 * Buffer operations called through java.nio.Buffer, whose methods newer JDKs override in
 * ByteBuffer with other return types, so compiled calls run on older runtimes too.
 */
public class ByteBufferHelper {
    public static void clear(Buffer buffer) {
        buffer.clear();
    }

    public static void flip(Buffer buffer) {
        buffer.flip();
    }

    public static void limit(Buffer buffer, int newLimit) {
        buffer.limit(newLimit);
    }
}
