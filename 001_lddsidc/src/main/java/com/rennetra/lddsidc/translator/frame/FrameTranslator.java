package com.rennetra.lddsidc.translator.frame;

import com.rennetra.lddsidc.translator.MessageTranslator;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

/**
 * Translates M201 and M101 frames into LDDS messages.
 */
public class FrameTranslator implements MessageTranslator {
    private PayloadWriter payloadWriter = new PayloadWriter();

    private String readType(ByteBuffer in) {
        byte[] _data = new byte[4];
        in.get(_data);
        String t = new String(_data);
        return t.trim();
    }

    /**
     * Input layout after the 40-byte header: 4 skipped, 4-byte type, 8-byte timestamp, 14 skipped.
     * Unknown types throw; out is flipped so it is ready to read.
     */
    @Override
    @SneakyThrows
    public void translate(ByteBuffer in, ByteBuffer out, AtomicLong sequence) {
        // skip 40-byte input header
        in.position(in.position() + 40);

        // skip 4 bytes
        BufferUtils.skipBytes(in, 4);

        // Type(4 bytes)
        String type = readType(in);

        // 8 bytes, copied into every output header
        long timestamp = in.getLong();

        // 14 bytes空闲
        BufferUtils.skipBytes(in, 14);

        // reserve 40 bytes for LDDS frame header
        out.position(40);

        if ("M201".equalsIgnoreCase(type)) {
            payloadWriter.writeM201Records(timestamp, in, out, sequence);
        } else if ("M101".equalsIgnoreCase(type)) {
            payloadWriter.writeM101Response(timestamp, in, out, sequence);
        } else {
            throw new Exception("不支持此类型：" + type);
        }
        out.flip();
    }

    @Override
    public boolean accepts(Object msg) {
        // always accept
        return true;
    }
}
