/*
 * Writes and reads SJS frames placed after a 40-byte reserved area: a 4-byte type, a 4-byte body
 * length, the body, then a 4-byte checksum equal to the byte sum mod 256. parseLength reads the
 * length field to size incoming frames, and the getters read response fields at fixed offsets past
 * the reserve. Nothing is kept between calls.
 */
package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.utils.BufferReads;
import com.rennetra.lddsidc.utils.ByteUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Codec implementation handling the SJS binary protocol.
 *
 * <p>It has no stateful fields: every packet carries its own length field,
 * so {@link #parseLength} works on the raw pending bytes.</p>
 */
public class SjsCodec implements Protocol {

    @Override
    public int getHeaderSize(PooledMessage msg) {
        return 8;
    }

    @Override
    public int parseLength(PooledMessage msg) throws IOException {
        ByteBuffer buf = msg.getBuffer();
        int headLength = this.getHeaderLength();
        int firstLen = 8;
        // 8 字节头 + 消息体长度 + 4 字节校验码
        int length = firstLen + BufferReads.readIntAt(msg, firstLen - 4, headLength) + 4;
        if (length < 0 || length > buf.capacity()) {
            throw new IOException("Sjs Protocol Length error:" + length);
        }
        return length;
    }

    @Override
    public int getHeaderLength() {
        return 40;
    }

    private void clearLengthField(ByteBuffer buf) {
        buf.position(0);
        buf.putInt(0);
    }

    public void writeSjsPacket(PooledMessage msg, String groupId, String uploadId, int size, String dataType, String transactionId) {
        ByteBuffer buf = msg.getBuffer();
        clearLengthField(buf);
        buf.position(this.getHeaderLength());
        buf.putInt(1);
        // The body is 20 + 20 + 4 + 16 + 32 = 92 bytes, matching the fields below.
        buf.putInt(20 + 20 + 4 + 16 + 32);
        ByteUtils.putString(buf, groupId, 20);
        ByteUtils.putString(buf, uploadId, 20);
        buf.putInt(size);
        ByteUtils.putString(buf, dataType, 16);
        ByteUtils.putString(buf, transactionId, 32);
        // The checksum covers type, length and body, from offset 40 to the current position.
        buf.putInt(sumBytesMod256(buf, this.getHeaderLength(), buf.position()));
        buf.flip();
    }

    public void writeSjsStatus(PooledMessage msg) {
        ByteBuffer buf = msg.getBuffer();
        clearLengthField(buf);
        buf.position(this.getHeaderLength());
        buf.putInt(3);
        buf.putInt(0);
        // The trailing 3 fills the checksum slot; with the default big-endian order the bytes of
        // type 3 and length 0 sum to 3, so it equals a computed checksum.
        buf.putInt(3);
        buf.flip();
    }

    public boolean writeRawString(PooledMessage msg, String pwd) {
        // The hex text is decoded and written raw from offset 0 with no length field or checksum;
        // the method always returns true.
        byte[] content = ByteUtils.fromHexString(pwd);
        ByteBuffer msgBuf = msg.getBuffer();
        msgBuf.position(0);
        msgBuf.put(content);
        msgBuf.flip();
        return true;
    }

    private int sumBytesMod256(ByteBuffer buf, int off, int len) {
        int result = 0;
        for (int i = off; i < len; i++) {
            result += buf.get(i) & 0xFF;
        }
        // Each byte is taken as unsigned before summing; for example, bytes 0xFF and 0x02 give
        // 257, stored as 1.
        return result % 256;
    }

    public int getResultCode(PooledMessage msg) {
        return BufferReads.readIntAt(msg, 0, this.getHeaderLength());
    }

    /**
     * Offsets follow the writeSjsPacket layout: account at 8, name at 28, status int at 48,
     * message at 68.
     */
    public String getAccount(PooledMessage msg) {
        return BufferReads.readStringAt(msg, 8, 20, this.getHeaderLength());
    }

    public String getName(PooledMessage msg) {
        return BufferReads.readStringAt(msg, 8 + 20, 20, this.getHeaderLength());
    }

    public int getStatus(PooledMessage msg) {
        return BufferReads.readIntAt(msg, 8 + 20 + 20, this.getHeaderLength());
    }

    public String getMessage(PooledMessage msg) {
        return BufferReads.readStringAt(msg, 8 + 20 + 20 + 4 + 16, 32, this.getHeaderLength());
    }

    /**
     * 打印指定消息类型的原始时间
     *
     * @param msg
     */
    public void logMessageType(PooledMessage msg) {
        ByteBuffer buf = msg.getBuffer();
        int pos = buf.position();
        buf.position(this.getHeaderLength());
        int messageType = buf.getInt();
        // Reads the message type at offset 40 and a long 8 bytes further on, then restores the
        // caller's position.
        buf.position(this.getHeaderLength() + 8);
        long orgiTime = buf.getLong();
        if (messageType == 390019) {
            System.out.println("messageType 390019,orgiTime=" + orgiTime);
        }
        buf.position(pos);
    }

}
