/*
 * Builds fixed-layout control and data frames in heap buffers and reads a frame's length from its
 * first int. Every builder writes the common 30-byte header through writeHeader, then its body,
 * then finishFrame appends a 4-byte checksum and flips the buffer, so each frame's declared length
 * equals its buffer capacity.
 */
package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.sequence.PooledMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 基础通用应用协议
 */
public class BaseProtocol implements Protocol {
    /**
     * Its 17-digit output fits in a long, which writeHeader stores as a number.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    @Override
    public int getHeaderSize(PooledMessage msg) {
        return 4;
    }

    @Override
    public int parseLength(PooledMessage msg) throws IOException {
        // Reads the int at index 0 and restores the caller's position; a negative value or one
        // larger than the buffer's capacity cannot be a frame length.
        ByteBuffer buf = msg.getBuffer();
        int pos = buf.position();
        buf.position(0);
        int length = buf.getInt();
        buf.position(pos);
        if (length < 0 || length > msg.getBuffer().capacity()) {
            throw new IOException("SHBinaryProtocol Length error:" + length);
        }
        return length;
    }

    @Override
    public int getHeaderLength() {
        return 0;
    }

    public boolean isEncrypted(short flags) {
        return (flags & 4) == 4;
    }

    public boolean isCompressed(short flags) {
        return (flags & 8) == 8;
    }

    /**
     * Layout: 4-byte length, the type code bytes (4 for every code used here), 8-byte date number,
     * 8-byte seqId, 4-byte position and 2-byte flags, 30 bytes in all. Builders pass their
     * timestamp, requestId or nodeSequence argument as seqId, serialNo as position and reserved as
     * flags.
     */
    protected void writeHeader(ByteBuffer buf, int bodyLen, String msgType, long seqId, int position, short flags) {
        buf.putInt(bodyLen);
        buf.put(msgType.getBytes());
        String date;
        synchronized (DATE_FORMAT) {
            date = DATE_FORMAT.format(new Date());
        }
        buf.putLong(Long.valueOf(date));
        buf.putLong(seqId);
        buf.putInt(position);
        buf.putShort(flags);
    }

    public ByteBuffer buildHeartbeat(long sequence, int serialNo, short reserved, long timestamp) {
        // 30 header bytes, 8 for the sequence and 4 for the checksum.
        int bodyLen = 42;
        ByteBuffer buf = ByteBuffer.allocate(bodyLen);
        this.writeHeader(buf, bodyLen, "S001", timestamp, serialNo, reserved);
        buf.putLong(sequence);
        finishFrame(buf);
        return buf;
    }

    public ByteBuffer buildLoginRequest(String username, String password, String nodeId, String nodeType, short interval, String appId, String version, int serialNo, short reserved, long timestamp) {
        // 30 header bytes, 96 bytes of fixed strings, 2 for the interval and 4 for the checksum.
        int bodyLen = 132;
        ByteBuffer buf = ByteBuffer.allocate(bodyLen);

        this.writeHeader(buf, bodyLen, "S101", timestamp, serialNo, reserved);
        writeFixedString(buf, username, 32);
        writeFixedString(buf, password, 32);
        writeFixedString(buf, nodeId, 8);
        writeFixedString(buf, nodeType, 8);
        buf.putShort(interval);
        writeFixedString(buf, appId, 8);
        writeFixedString(buf, version, 8);

        finishFrame(buf);
        return buf;
    }

    public ByteBuffer buildLogout(int serialNo, short reserved, long timestamp) {
        // 30 header bytes, a 2-byte zero, 256 bytes of text and 4 for the checksum.
        int bodyLen = 292;
        ByteBuffer buf = ByteBuffer.allocate(bodyLen);
        this.writeHeader(buf, bodyLen, "S201", timestamp, serialNo, reserved);
        buf.putShort((short) 0x00);
        writeFixedString(buf, "logout", 256);

        finishFrame(buf);
        return buf;
    }

    public ByteBuffer buildAck(int serialNo, short reserved, long timestamp) {
        // Header and checksum only: 30 + 4.
        int bodyLen = 34;
        ByteBuffer buf = ByteBuffer.allocate(bodyLen);

        this.writeHeader(buf, bodyLen, "S301", timestamp, serialNo, reserved);
        finishFrame(buf);
        return buf;
    }

    public ByteBuffer buildPayload(byte payloadCode, byte priority, byte[] metaBytes, byte[] dataBytes, int serialNo, short reserved, byte flags, long timestamp) {
        // Example: 10 meta bytes and 20 data bytes give 34 + 10 + 2 + 20 + 1 + 4 = 71, covering
        // the header, code, priority, two length-prefixed blocks, flags and checksum.
        int bodyLen = 34 + metaBytes.length + 2 + dataBytes.length + 1 + 4;
        ByteBuffer buf = ByteBuffer.allocate(bodyLen);

        this.writeHeader(buf, bodyLen, "S002", timestamp, serialNo, reserved);
        buf.put(payloadCode);
        buf.put(priority);
        buf.putShort((short) metaBytes.length);
        buf.put(metaBytes);
        buf.putShort((short) dataBytes.length);
        buf.put(dataBytes);
        buf.put(flags);

        finishFrame(buf);
        return buf;
    }

    public ByteBuffer buildControl(byte controlType, byte[] instructionIds, long nodeSequence) {
        // 30 header bytes, a 2-byte zero, 256 skipped bytes, type, 2-byte count, the ids, 8 and 4
        // trailer bytes and a 4-byte checksum: 307 plus the id count.
        int bodyLen = 291 + instructionIds.length + 8 + 4 + 4;
        ByteBuffer buf = ByteBuffer.allocate(bodyLen);

        this.writeHeader(buf, bodyLen, "S003", nodeSequence, 0, (short) 0x01);

        buf.putShort((short) 0x00);
        // The skipped bytes stay zero because ByteBuffer.allocate zero-fills new buffers.
        buf.position(buf.position() + 256);
        buf.put(controlType);
        buf.putShort((short) instructionIds.length);
        buf.put(instructionIds);
        buf.putLong(0);
        buf.putInt(30);

        finishFrame(buf);
        return buf;
    }

    public ByteBuffer buildSeqAck(byte ackType, long sequenceId, long nodeSequence) {
        int bodyLen = 43;
        ByteBuffer buf = ByteBuffer.allocate(bodyLen);

        this.writeHeader(buf, bodyLen, "S303", nodeSequence, 0, (short) 0x01);

        buf.put(ackType);
        buf.putLong(sequenceId);

        finishFrame(buf);
        return buf;
    }

    public ByteBuffer buildStatusQuery(int queryType, long nodeSequence) {
        int bodyLen = 294;
        ByteBuffer buf = ByteBuffer.allocate(bodyLen);

        this.writeHeader(buf, bodyLen, "S102", nodeSequence, 0, (short) 0x01);

        buf.putShort((short) 0x00);
        buf.putShort((short) queryType);
        buf.put(new byte[256]);

        finishFrame(buf);
        return buf;
    }

    public ByteBuffer buildQuery(long requestId) {
        int bodyLen = 292;
        ByteBuffer buf = ByteBuffer.allocate(bodyLen);
        this.writeHeader(buf, bodyLen, "M002", requestId, 0, (short) 0x01);
        buf.putShort((short) 0x00);
        buf.put(new byte[256]);
        finishFrame(buf);
        return buf;
    }

    public ByteBuffer buildQuote(byte[] quotePayload, int payloadLen, short flags, long requestId) {
        // payloadLen goes in the serialNo slot, so it lands in the header's position field, and
        // requestId in the seqId field.
        return buildBlob(quotePayload, "M001", payloadLen, flags, requestId);
    }

    public ByteBuffer buildFlow(byte[] flowPayload, int payloadLen, short flags, long requestId) {
        return buildBlob(flowPayload, "F001", payloadLen, flags, requestId);
    }

    private ByteBuffer buildBlob(byte[] data, String msgType, int serialNo, short reserved, long timestamp) {
        // 30 header bytes, a 2-byte length, the data and a 4-byte checksum.
        int bodyLen = 32 + data.length + 4;
        ByteBuffer buf = ByteBuffer.allocate(bodyLen);

        this.writeHeader(buf, bodyLen, msgType, timestamp, serialNo, reserved);
        buf.putShort((short) data.length);
        buf.put(data);

        finishFrame(buf);
        return buf;
    }

    /**
     * Pads with zero bytes up to size; text of size bytes or more is written in full with neither
     * padding nor truncation, using the platform default charset.
     */
    public void writeFixedString(ByteBuffer buf, String text, int size) {
        byte[] bytes = text.getBytes();
        buf.put(bytes);
        for (int i = 0; i < size - bytes.length; i++) {
            buf.put((byte) 0x00);
        }
    }

    protected void finishFrame(ByteBuffer buf) {
        // The buffer is full except its last 4 bytes here, so the checksum covers every byte
        // before its own slot, and flip sets the limit to the frame length.
        buf.putInt(checksum(buf.array()));
        buf.flip();
    }

    /**
     * Sums bytes as unsigned values and keeps the remainder mod 256; bytes 0x01 and 0xFF sum to
     * 256 and give 0.
     */
    private int checksum(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length - 4; i++) {
            sum += 0xFF & data[i];
        }
        return sum % 256;
    }
}
