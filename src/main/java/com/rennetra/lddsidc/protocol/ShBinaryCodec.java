/*
 * Encodes and decodes SH binary frames placed after a 40-byte reserved area. Each frame has a
 * 24-byte header (4-byte type tag, 8-byte timestamp, 8-byte sequence, 4-byte body length), then
 * the body, then a 4-byte checksum. Each writer calls writeHeader, puts its body, then calls
 * appendChecksum, which sums the bytes from offset 40 and flips the buffer. Readers take fields at
 * fixed offsets past the reserved area. The sequence counter and the login fields, set by the
 * constructor or by parseAuthFields, are shared by every frame this instance writes.
 */
package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.utils.BufferReads;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.CompressionUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * SH binary codec implementation of {@link Protocol}.
 *
 * <p>This codec keeps state: the outgoing sequence counter and the login
 * fields ({@code sender}, {@code receiver}, {@code token}, {@code version}).</p>
 */
public class ShBinaryCodec implements Protocol {
    /**
     * Incremented before each header, so the first frame carries sequence 1.
     */
    private AtomicLong sequence = new AtomicLong(0);

    private String sender = null;
    private String receiver = null;
    private String token = null;
    private short version = 3;

    public ShBinaryCodec() {
    }

    public ShBinaryCodec(String sender, String receiver, String token) {
        this.sender = sender;
        this.receiver = receiver;
        this.token = token;
    }

    @Override
    public int getHeaderSize(PooledMessage msg) {
        return 24;
    }

    @Override
    public int parseLength(PooledMessage msg) throws IOException {
        ByteBuffer buf = msg.getBuffer();
        int headLength = this.getHeaderLength();
        int firstLen = 24;
        // 24 字节头 + 消息体长度 + 4 字节校验码
        int length = firstLen + BufferReads.readIntAt(msg, firstLen - 4, headLength) + 4;
        // A negative body length read from the stream also fails this check.
        if (length < 0 || length > buf.capacity()) {
            throw new IOException("SHBinaryProtocol Length error:" + length);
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

    /**
     * 写入协议头
     *
     * @param buf    消息临时变量
     * @param type   消息类型
     * @param length 长度
     */
    private void writeHeader(ByteBuffer buf, String type, int length) {
        // Only the first 4 bytes of the reserved area are zeroed; the 24-byte header itself starts
        // at offset 40.
        clearLengthField(buf);
        buf.position(this.getHeaderLength());
        ByteUtils.putString(buf, type, 4);
        // The timestamp is the local time formatted as 17 digits from year to milliseconds and
        // parsed as a long.
        buf.putLong(Long.valueOf(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())));
        buf.putLong(sequence.incrementAndGet());
        buf.putInt(length);
    }

    /**
     * 写入数据的校验和
     *
     * @param buf
     */
    public void appendChecksum(ByteBuffer buf) {
        // Covers header and body from offset 40 up to the current position; flip then makes the
        // frame end right after the checksum.
        int chksum = sumBytes(buf, this.getHeaderLength(), buf.position());
        buf.putInt(chksum);
        buf.flip();
    }

    /**
     * 写入登陆消息
     *
     * @param msg
     * @param version
     */
    public void writeLoginRequest(PooledMessage msg, short version) {
        ByteBuffer buf = msg.getBuffer();
        // 消息体：sender 32 + receiver 32 + version 2 + token 8
        int length = 32 + 32 + 2 + 8;
        writeHeader(buf, "S001", length);
        ByteUtils.putString(buf, sender, 32);
        ByteUtils.putString(buf, receiver, 32);
        buf.putShort(version);
        ByteUtils.putString(buf, token, 8);
        appendChecksum(buf);
    }

    /**
     * 心跳
     *
     * @param msg
     */
    public void writeKeepAlive(PooledMessage msg) {
        ByteBuffer buf = msg.getBuffer();
        writeHeader(buf, "S003", 0);
        appendChecksum(buf);
    }

    public void writeMessage(PooledMessage msg, int type, String content) {
        ByteBuffer buf = msg.getBuffer();
        writeHeader(buf, "S002", 4 + 256);
        buf.putInt(type);
        ByteUtils.putString(buf, content, 256);
        appendChecksum(buf);
    }

    public PooledMessage forwardResponse(PooledMessage src, PooledMessage dest, FrameHeader header) {
        ByteBuffer buf = dest.getBuffer();
        writeHeader(buf, "S004", 48);
        ByteBuffer srcBuf = src.getBuffer();
        srcBuf.position(40);
        // The body is the first int of the source body, then the frame's category, then the rest
        // of the source body up to its limit.
        buf.putInt(srcBuf.getInt());
        buf.putInt(header.getCategory()); //category
        buf.put(srcBuf);
        appendChecksum(buf);
        return dest;
    }

    /**
     * 转发消息
     *
     * @param src
     * @param dest
     * @param head
     */
    public void forwardPacket(PooledMessage src, PooledMessage dest, FrameHeader head) {
        ByteBuffer srcBuf = src.getBuffer();
        srcBuf.position(40);
        ByteBuffer destBuf = dest.getBuffer();
        // The source body after the 40-byte reserve, plus 8 bytes for category and sequence.
        int length = srcBuf.limit() - srcBuf.position() + 4 + 4;
        // The type tag is the text "2001".
        writeHeader(destBuf, String.valueOf(2001), length);
        destBuf.putInt(head.getCategory());
        destBuf.putInt(head.getSequence());
        destBuf.put(srcBuf);
        appendChecksum(destBuf);
    }

    /**
     * 转发消息
     *
     * @param src
     * @param dest
     * @param header
     */
    public void forwardBuffer(ByteBuffer src, ByteBuffer dest, FrameHeader header) {
        src.position(40);
        int length = src.limit() - src.position() + 4 + 4;
        // The type tag is the header's message type written as decimal text into the 4-byte field.
        writeHeader(dest, String.valueOf(header.getMsgType()), length);
        dest.putInt(header.getCategory());
        dest.putInt(header.getSequence());
        dest.put(src);
        appendChecksum(dest);
    }

    /**
     * 解析登录字段
     *
     * @param buf
     * @param hasMsgContent
     * @return
     */
    public boolean parseAuthFields(ByteBuffer buf, boolean hasMsgContent) {
        // Counts the bytes past the reserve, so a login frame must be exactly 102 bytes, or 358
        // with a 256-byte message content.
        int length = buf.limit() - buf.position() - getHeaderLength();
        if (!hasMsgContent && length != 102) {
            return false;
        }
        if (hasMsgContent && length != 358) {
            return false;
        }
        int pos = buf.position();
        // Skips the reserve and the 24-byte header to reach the sender field; the position is
        // restored afterwards.
        buf.position(pos + 24 + getHeaderLength());
        byte[] field = new byte[32];
        buf.get(field);
        sender = new String(field);
        field = new byte[32];
        buf.get(field);
        receiver = new String(field);
        version = buf.getShort();
        field = new byte[8];
        buf.get(field);
        token = new String(field);
        buf.position(pos);
        return true;
    }

    /**
     * 解压缩
     *
     * @param buf
     * @param header
     */
    public void decompressBody(ByteBuffer buf, FrameHeader header) {
        buf.position(40);
        byte[] data = new byte[header.getLength() - buf.position()];
        buf.get(data);
        byte[] decompressed = CompressionUtils.decompress(data);
        if (decompressed == null) {
            // If decompression returns null the raw bytes are kept, so the body is written back as
            // it was but the compressed flag is still cleared.
            decompressed = data;
        }
        // Resets limit and position so the header can be re-read from offset 0 and the body
        // rewritten in place.
        buf.limit(buf.capacity());
        buf.position(0);
        header.readFrom(buf);
        header.setLength(40 + decompressed.length);
        header.setCompressed(false);
        header.writeTo(buf);
        buf.position(40);
        buf.put(decompressed);
        buf.flip();
    }

    /**
     * 获取命令
     *
     * @param msg
     * @return
     */
    public String getCommandTag(PooledMessage msg) {
        return BufferReads.readStringAt(msg, 0, 4, this.getHeaderLength());
    }

    public int getDataLength(PooledMessage msg) {
        return BufferReads.readIntAt(msg, 20, this.getHeaderLength());
    }

    public short getVersion(PooledMessage msg) {
        // The version sits after the 24-byte header and the two 32-byte name fields.
        return BufferReads.readShortAt(msg, 24 + 32 + 32, this.getHeaderLength());
    }

    public String getSender(PooledMessage msg) {
        return BufferReads.readStringAt(msg, 24, 32, this.getHeaderLength());
    }

    public boolean verifyChecksum(PooledMessage msg) {
        ByteBuffer buf = msg.getBuffer();
        int bufpos = buf.position();
        // Sums from offset 40 to the start of the checksum, the same range appendChecksum covered
        // when the frame ends at the limit.
        int chksum = sumBytes(buf, this.getHeaderLength(), buf.limit() - 4);
        int length = getDataLength(msg);
        // Reads the stored checksum at the offset given by the body length field, not at the
        // limit.
        buf.position(bufpos + this.getHeaderLength() + 24 + length);
        int validate = buf.getInt();
        buf.position(bufpos);
        if (validate != chksum) {
            return false;
        }
        return true;
    }

    public int sumBytes(ByteBuffer buf, int off, int len) {
        int pos = buf.position();
        // Adding into a byte wraps on overflow, so the result is the sum mod 256, shifted into
        // 0..255; bytes summing to 300 give 44. The len argument is an exclusive end index.
        byte result = 0;
        for (int i = off; i < len; i++) {
            result += buf.get(i);
        }
        buf.position(pos);
        return result >= 0 ? result : result + 256; // 转为无符号值
    }

    public AtomicLong getSequence() {
        // Exposes the live counter, so callers can read or reset the next sequence number.
        return sequence;
    }

}
