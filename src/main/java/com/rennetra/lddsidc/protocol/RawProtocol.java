/*
 * Treats each datagram as one frame with no header of its own: the frame length is what arrived
 * after the reserved 40 bytes, and the user id is the frame's first byte (the JSE message type).
 */
package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.sequence.PooledMessage;

import java.nio.ByteBuffer;

/**
 * 不区分业务协议
 */
public class RawProtocol implements Protocol {
    @Override
    public int getHeaderSize(PooledMessage msg) {
        return 0;
    }

    @Override
    public int parseLength(PooledMessage msg) {
        ByteBuffer buf = msg.getBuffer();
        return buf.position() - getHeaderLength();
    }

    @Override
    public int getHeaderLength() {
        return 40;
    }

    public String readMsgType(PooledMessage msg) {
        return String.valueOf((char) msg.getBuffer().get(getHeaderLength()));
    }
}
