/*
 * Builds and parses user-channel frames. Each frame leaves a 40-byte prefix (getHeaderLength)
 * before a 32-byte header of sender code, date number, running sequence, body length, category and
 * sequence, followed by the body and a checksum over everything after the prefix. hasFullHeader
 * caches the user id, client id and token from an incoming login, and buildLogin writes whatever
 * was cached. sequenceCounter gives each built frame the next number, starting at 1.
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
 * 负责用户消息的数据解析与封装的处理
 */
public class UserProtocol implements Protocol {
    /**
     * Shared across calls; incrementAndGet makes concurrent builders draw distinct numbers.
     */
    private AtomicLong sequenceCounter = new AtomicLong(0L);
    private String userId = null;
    private String clientId = null;
    private String token = null;

    @Override
    public int getHeaderSize(PooledMessage msg) {
        return 32;
    }

    @Override
    public int parseLength(PooledMessage msg) throws IOException {
        // Header, body and checksum; the body length is the int at offset 20 of the header, so 74
        // gives 32 + 74 + 4 = 110.
        int length = 32 + BufferReads.readIntAt(msg, 20, getHeaderLength()) + 4;
        if (length < 0 || length > msg.getBuffer().capacity()) {
            throw new IOException("SHBinaryProtocol Length error:" + length);
        }
        return length;
    }

    @Override
    public int getHeaderLength() {
        return 40;
    }

    private void clearLength(ByteBuffer inBuffer) {
        inBuffer.position(0);
        inBuffer.putInt(0);
    }

    /**
     * Writes the 32-byte header at offset 40: 4-byte sender code, 8-byte date number, 8-byte
     * sequence, delta as the body length, then category and sequence; the int at offset 0 is
     * zeroed first.
     */
    private void writeHeader(ByteBuffer outBuffer, FrameInfo frameInfo, int delta) {
        clearLength(outBuffer);
        outBuffer.position(getHeaderLength());
        ByteUtils.putString(outBuffer, frameInfo.getSenderId(), 4);

        // A new formatter per call, so concurrent calls never share one.
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        outBuffer.putLong(Long.valueOf(DATE_FORMAT.format(new Date())));

        long sequence = sequenceCounter.incrementAndGet();
        outBuffer.putLong(sequence);

        outBuffer.putInt(delta);
        outBuffer.putInt(frameInfo.getCategory());
        outBuffer.putInt(frameInfo.getSequence());
    }

    public void finishFrame(ByteBuffer outBuffer) {
        // The checksum covers bytes from offset 40 to the current position and is written right
        // after them; flip then sets the limit to the frame end.
        outBuffer.putInt(computeChecksum(outBuffer, getHeaderLength(), outBuffer.position()));
        outBuffer.flip();
    }

    public void buildLogin(PooledMessage message, short delta) {
        // 将message内容重构为U001消息
        ByteBuffer outBuffer = message.getBuffer();
        FrameInfo frameInfo = new FrameInfo();
        frameInfo.setSenderId("U001");
        // 74 is the body size: 32 + 32 + 2 + 8.
        writeHeader(outBuffer, frameInfo, 74);
        ByteUtils.putString(outBuffer, userId, 32);
        ByteUtils.putString(outBuffer, clientId, 32);
        outBuffer.putShort(delta);
        ByteUtils.putString(outBuffer, token, 8);
        finishFrame(outBuffer);
    }

    public void buildPing(PooledMessage message) {
        // 将message内容重构为U003消息
        ByteBuffer outBuffer = message.getBuffer();
        FrameInfo frameInfo = new FrameInfo();
        frameInfo.setSenderId("U003");
        writeHeader(outBuffer, frameInfo, 0);
        finishFrame(outBuffer);
    }

    public void buildNotice(PooledMessage message, int resultCode, String noticeMsg) {
        // 将message内容重构为U002消息
        ByteBuffer outBuffer = message.getBuffer();
        FrameInfo frameInfo = new FrameInfo();
        frameInfo.setSenderId("U002");
        // 260 is the body size: a 4-byte result code plus 256 bytes of text.
        writeHeader(outBuffer, frameInfo, 260);
        outBuffer.putInt(resultCode);
        ByteUtils.putString(outBuffer, noticeMsg, 256);
        finishFrame(outBuffer);
    }

    public PooledMessage buildForward(PooledMessage srcMessage, PooledMessage dstMessage, FrameHeader frameHeader) {
        // 将srcMessage的包体封装为U004消息写入dstMessage
        ByteBuffer outBuffer = dstMessage.getBuffer();
        FrameInfo frameInfo = new FrameInfo();
        frameInfo.setSenderId("U004");
        frameInfo.setCategory(frameHeader.getCategory());
        frameInfo.setSequence(frameHeader.getSequence());
        writeHeader(outBuffer, frameInfo, 48);

        ByteBuffer bbuf = srcMessage.getBuffer();
        // The int right after the source's 40-byte header is copied as the message type, followed
        // by the header's category and the rest of the source body.
        bbuf.position(40);
        int msgType = bbuf.getInt();

        outBuffer.putInt(msgType);
        outBuffer.putInt(frameHeader.getCategory());
        outBuffer.put(bbuf);
        finishFrame(outBuffer);
        return dstMessage;
    }

    public void buildResponse(PooledMessage src, PooledMessage dst, FrameHeader frameHeader) {
        // 将src的包体封装为2001消息写入dst
        ByteBuffer srcBuffer = src.getBuffer();
        srcBuffer.position(40);
        ByteBuffer outBuffer = dst.getBuffer();
        // The body length is whatever lies between offset 40 and the source limit.
        int delta = srcBuffer.limit() - srcBuffer.position();
        FrameInfo frameInfo = new FrameInfo();
        frameInfo.setSenderId(String.valueOf(2001));
        frameInfo.setCategory(frameHeader.getCategory());
        frameInfo.setSequence(frameHeader.getSequence());
        writeHeader(outBuffer, frameInfo, delta);
        outBuffer.put(srcBuffer);
        finishFrame(outBuffer);
    }

    public void buildRelay(ByteBuffer inBuffer, ByteBuffer outBuffer, FrameHeader inHeader) {
        /**
         * 负责将inBuffer中的内容转存至outBuffer中的包内,用于进行消息的透传
         * **/
        inBuffer.position(40);
        int delta = inBuffer.limit() - inBuffer.position();
        FrameInfo frameInfo = new FrameInfo();
        // The sender code is the inbound message type written as a decimal string.
        frameInfo.setSenderId(String.valueOf(inHeader.getMsgType()));
        frameInfo.setCategory(inHeader.getCategory());
        frameInfo.setSequence(inHeader.getSequence());
        writeHeader(outBuffer, frameInfo, delta);
        outBuffer.put(inBuffer);
        finishFrame(outBuffer);
    }

    public void decompressBody(ByteBuffer buffer, FrameHeader inHeader) {
        // 用CompressionUtils处理包体后写回,更新长度并清除压缩标志
        buffer.position(40);
        // The body length comes from the header's length field, so the buffer must still hold a
        // header matching its contents.
        byte[] bodyData = new byte[inHeader.getLength() - buffer.position()];
        buffer.get(bodyData);
        byte[] decompressedData = CompressionUtils.decompress(bodyData);
        // A null result from decompress leaves the body unchanged.
        if (decompressedData == null) {
            decompressedData = bodyData;
        }
        // readFrom checks the limit, so it is widened to capacity before the header is read back
        // from offset 0.
        buffer.limit(buffer.capacity());
        buffer.position(0);
        inHeader.readFrom(buffer);
        inHeader.setLength(40 + decompressedData.length);
        inHeader.setCompressed(false);
        inHeader.writeTo(buffer);
        buffer.position(40);
        buffer.put(decompressedData);
        // After the flip the limit is 40 plus the new body length.
        buffer.flip();
    }

    public String readMarker(PooledMessage message) {
        return BufferReads.readStringAt(message, 0, 4, getHeaderLength());
    }

    public int readBodyLength(PooledMessage message) {
        return BufferReads.readIntAt(message, 20, getHeaderLength());
    }

    /**
     * Offset 96 lies past the 32-byte header, the 32-byte user id and the 32-byte client id.
     */
    public short readShortField(PooledMessage message) {
        return BufferReads.readShortAt(message, 96, getHeaderLength());
    }

    public String readUserId(PooledMessage message) {
        return BufferReads.readStringAt(message, 32, 32, getHeaderLength());
    }

    public boolean verifyChecksum(PooledMessage readBuffer) {
        ByteBuffer bbuf = readBuffer.getBuffer();
        int position = bbuf.position();
        // Sums from offset 40 to just before the last 4 bytes and compares with the int at the
        // spot implied by the body length; position 0 and body 74 read it at 146. The caller's
        // position is restored.
        int checksum = computeChecksum(bbuf, getHeaderLength(), bbuf.limit() - 4);
        int bodyLength = readBodyLength(readBuffer);
        bbuf.position(position + getHeaderLength() + 32 + bodyLength);
        int expectedChecksum = bbuf.getInt();
        bbuf.position(position);
        if (expectedChecksum != checksum) {
            return false;
        }
        return true;
    }

    public boolean hasFullHeader(ByteBuffer inBuffer) {
        // The 32-byte header and 74 login bytes past the prefix are required before the login fields are read.
        int remaining = inBuffer.limit() - inBuffer.position() - getHeaderLength();
        if (remaining < 32 + 74) {
            return false;
        } else {
            int position = inBuffer.position();
            // Skips the prefix and the 32-byte header; the strings keep any zero padding bytes and
            // use the platform default charset.
            inBuffer.position(position + 32 + getHeaderLength());
            byte[] userIdByte = new byte[32];
            inBuffer.get(userIdByte);
            userId = new String(userIdByte);
            byte[] clientIdByte = new byte[32];
            inBuffer.get(clientIdByte);
            clientId = new String(clientIdByte);
            // The 2-byte field that buildLogin writes as delta is skipped.
            inBuffer.getShort();
            byte[] tokenByte = new byte[8];
            inBuffer.get(tokenByte);
            token = new String(tokenByte);
            // Restoring the position lets the caller parse the frame again from its start.
            inBuffer.position(position);
            return true;
        }
    }

    public int computeChecksum(ByteBuffer inBuffer, int start, int end) {
        // 对[start, end)区间的字节按byte累加,结果转为0~255
        int position = inBuffer.position();
        // Accumulating in a byte wraps mod 256 and the final mapping gives 0 to 255; 0x80 + 0x81
        // wraps to 1.
        byte sum = 0;
        for (int i = start; i < end; ++i) {
            sum += inBuffer.get(i);
        }
        inBuffer.position(position);
        return (sum >= 0 ? (int) sum : sum + 256);
    }

    public AtomicLong getSequenceCounter() {
        return sequenceCounter;
    }
}
