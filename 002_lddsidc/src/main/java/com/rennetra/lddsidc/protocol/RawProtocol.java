/*
 * Treats each buffer as one frame with no header of its own: the frame length is always the
 * buffer's capacity, and no user id is ever read.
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
        return buf.capacity();
    }

    @Override
    public int getHeaderLength() {
        return 40;
    }

    public String readUserId(PooledMessage msg) {
        return null;
    }
}
