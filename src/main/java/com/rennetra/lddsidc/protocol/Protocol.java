package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.sequence.PooledMessage;

import java.io.IOException;

/**
 * Framing/codec contract shared by every concrete protocol
 * implementation in this package.
 *
 * <p>Implementations disagree on the exact {@link #parseLength} format,
 * so this interface only commits to the framing primitives: header size
 * lookup, total-packet-length parsing, and the fixed header length.</p>
 */
public interface Protocol {
    /**
     * Returns the number of bytes that must be buffered before the protocol
     * can parse a total packet length out of the pending input.
     *
     * @param msg pending input message
     * @return minimum bytes needed to determine the full packet length
     */
    public int getHeaderSize(PooledMessage msg);

    /**
     * Parses the full packet length from the pending input.
     *
     * @param msg pending input message
     * @return total packet length in bytes
     * @throws IOException if the length field is out of range or malformed
     */
    public int parseLength(PooledMessage msg) throws IOException;

    /**
     * Returns the fixed header length of this protocol.
     *
     * @return header length in bytes
     */
    public int getHeaderLength();
}
