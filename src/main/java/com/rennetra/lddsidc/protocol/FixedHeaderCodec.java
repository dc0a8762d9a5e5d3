package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.sequence.PooledMessage;

/**
 * Codec whose packet length is derived from the buffer position minus a
 * fixed header length rather than a length field embedded in the frame.
 */
public class FixedHeaderCodec implements Protocol {
    private int headerLength = 40;

    public FixedHeaderCodec() {
    }

    public FixedHeaderCodec(int headerLength) {
        this.headerLength = headerLength;
    }

    @Override
    public int getHeaderSize(PooledMessage msg) {
        return 0;
    }

    @Override
    public int parseLength(PooledMessage msg) {
        return msg.getBuffer().position() - this.headerLength;
    }

    @Override
    public int getHeaderLength() {
        return headerLength;
    }

}
