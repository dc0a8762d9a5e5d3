/*
 * Defines package-level message type strings and a helper that moves a ByteBuffer's position
 * forward by a count.
 */
package com.rennetra.lddsidc.translator.frame;

import java.nio.ByteBuffer;

/**
 * ByteBuffer辅助类
 */
public class BufferUtils {
    static String MD001 = "MD001";
    static String MD002 = "MD002";
    static String MD003 = "MD003";
    static String MD004 = "MD004";
    static String MD301 = "MD301";
    static String MD101 = "MD101";
    static String MD102 = "MD102";

    public static void skipBytes(ByteBuffer in, int bytesToSkip) {
        // position(int) throws IllegalArgumentException if the new position is negative or beyond
        // the limit.
        int pos = in.position();
        in.position(pos + bytesToSkip);
    }
}
