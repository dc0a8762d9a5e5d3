package com.rennetra.lddsidc.translator;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Converts external frames into LDDS messages written to a caller-supplied buffer.
 */
public interface MessageTranslator {
    /**
     * Translate a external message to LDDS message
     * 
     * @param in source message
     * @param out target buffer
     * @param sequence sequence counter for the written messages
     */
    public void translate(ByteBuffer in, ByteBuffer out, AtomicLong sequence);

    /**
     * Check whether this translator accepts the message
     * 
     * @param msg message to check
     * @return true if the message is accepted
     */
    public boolean accepts(Object msg);
}
