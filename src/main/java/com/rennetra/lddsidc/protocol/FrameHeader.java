/*
 * Holds a 40-byte frame header as ten ints and moves it to and from a ByteBuffer at offset 0.
 * Index 0 holds a constant that initHeader writes and readFrom checks, 1 length, 2 category, 3
 * message type, 4 sequence, 5 timestamp, 6 session id, 7 a send time stamped by writeTo, 8 flag
 * bits (1 compressed, 4 encrypted) and 9 source id.
 */
package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.ByteBuffer;

/**
 * 读写帧头的10个int字段
 */
public class FrameHeader {
    private int fields[] = new int[10];

    public FrameHeader() {
    }

    /**
     * Zeroes indices 1 to 9, then sets the constant at 0 and the message type, so setters start
     * from a clean header.
     */
    public void initHeader(int msgType) {
        for (int i = 1; i < fields.length; i++) {
            fields[i] = 0;
        }
        fields[0] = 312403;
        fields[3] = msgType;
    }

    public FrameHeader setField(int idx, int value) {
        // Index 0 is never changed here, and indices outside 1 to 9 are ignored without error.
        if (idx > 0 && idx < 10) {
            fields[idx] = value;
        }
        return this;
    }

    public boolean isCompressed() {
        return ((fields[8] & 1) != 0);
    }

    public void setCompressed(boolean compressed) {
        if (compressed) {
            fields[8] = fields[8] | 1;
        } else {
            fields[8] = (fields[8] & 0xfffe);
        }
    }

    public boolean isEncrypted() {
        return ((fields[8] & 4) != 0);
    }

    public void setEncrypted(boolean encrypted) {
        if (encrypted) {
            fields[8] = fields[8] | 4;
        } else {
            fields[8] = (fields[8] & 0xfffb);
        }
    }

    public void setCategory(int category) {
        fields[2] = category;
    }

    public int getCategory() {
        return fields[2];
    }

    public void setLength(int len) {
        fields[1] = len;
    }

    public int getLength() {
        return fields[1];
    }

    public int getMsgType() {
        return fields[3];
    }

    public int getSequence() {
        return fields[4];
    }

    public void setSequence(int sequence){
        fields[4] = sequence;
    }

    public int getFlags() {
        return fields[8];
    }

    public void setFlags(int flags) {
        fields[8] = flags;
    }

    public void setTimestamp(int value) {
        fields[5] = value;
    }

    public int getTimestamp() {
        return fields[5];
    }

    public int getSessionId() {
        return fields[6];
    }

    public void setSessionId(int value) {
        fields[6] = value;
    }

    public void setSourceId(int sourceId) {
        fields[9] = sourceId;
    }

    public int getSourceId(){
        return fields[9];
    }

    /**
     * Needs a limit of at least 40; reads from index 0 and leaves the position at 40. The fields
     * are overwritten even when the constant does not match and false is returned.
     */
    public boolean readFrom(ByteBuffer inBuffer) {
        if (inBuffer.limit() < 40) {
            return false;
        }
        inBuffer.position(0);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = inBuffer.getInt();
        }
        return (fields[0] == 312403);
    }

    public boolean writeTo(ByteBuffer outBuffer) {
        // A length below 40 cannot hold even the header, so nothing is written.
        if (fields[1] < 40) {
            return false;
        }
        outBuffer.position(0);
        // Field 7 is refreshed with the current milliseconds of the day on every write.
        fields[7] = TimeUtils.millisOfDay(System.currentTimeMillis());
        for (int i = 0; i < fields.length; i++) {
            outBuffer.putInt(fields[i]);
        }
        return true;
    }

    @Override
    public String toString() {
        return "begin=" + fields[0] + ",len=" + getLength() + ",msgType=" + getMsgType() + ",category=" + getCategory() + ",sequence=" + getSequence() + ",timestamp=" + getTimestamp() + "sourceID=" + getSourceId();
    }
}
