/*
 * Holds a 40-byte packet header as ten ints: 0 marker, 1 total length, 2 category, 3 message type,
 * 4 sequence, 5 timestamp, 6 target id, 7 a time stamped by writeTo, 8 flags with bit 0 meaning
 * compressed, 9 source id. readFrom and writeTo copy all ten from or to the start of a buffer in
 * that buffer's byte order, whatever its position.
 */
package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.ByteBuffer;

/**
 * 包头解析类
 * 
 */
public class MessageHeader {

	private int[] fields = new int[10];

	/**
	 * 重置本包头对象，设置新的消息类型
	 * 
	 */
	public void reset(int msgType) {
		// Index 0 is skipped here because it is set to the marker just below.
		for (int ii = 1; ii < fields.length; ++ii) {
			fields[ii] = 0;
		}
		fields[0] = 312403; // 包头标记
		fields[3] = msgType;
	}

	/**
	 * 是否压缩了的数据
	 * 
	 */
	public boolean isCompressed() {
		return (fields[8] & 0x1) != 0;
	}

	public void setCompressed(boolean b) {
		if (b) {
			fields[8] = fields[8] | 1;
		} else {
			// The mask also clears every bit above 15, so flags 0x10001 become 0.
			fields[8] = fields[8] & 0xfffe;
		}
	}

	/**
	 * 设置数据分类号
	 * 
	 */
	public void setCategory(int category) {
		fields[2] = category;
	}

	public int getCategory() {
		return fields[2];
	}

	/**
	 * 设置数据包长度
	 * 
	 */
	public void length(int len) {
		fields[1] = len;
	}

	public int length() {
		return fields[1];
	}

	/**
	 * 数据类型号
	 * 
	 */
	public int getMsgType() {
		return fields[3];
	}

	/**
	 * 数据序号
	 * 
	 */
	public int getSequence() {
		return fields[4];
	}

	public void setSequence(int sequence) {
		fields[4] = sequence;
	}

	public int getFlags() {
		return fields[8];
	}

	public void setFlags(int v) {
		fields[8] = v;
	}

	public void setTimestamp(int value) {
		fields[5] = value;
	}

	public int getTimestamp() {
		return fields[5];
	}

	public int getTargetId() {
		return fields[6];
	}

	public void setTargetId(int value) {
		fields[6] = value;
	}

	public int getSourceId() {
		return fields[9];
	}

	public void setSourceId(int value) {
		fields[9] = value;
	}

	/**
	 * 解析包头
	 * 
	 */
	public boolean readFrom(ByteBuffer message) {
		// Fields are overwritten even when the marker does not match and false is returned; the
		// position ends at 40.
		if (message.limit() < 40) {
			return false;
		}
		message.position(0);
		for (int ii = 0; ii < fields.length; ++ii) {
			fields[ii] = message.getInt();
		}
		return fields[0] == 312403;
	}

	/**
	 * 写包头
	 * 
	 */
	public boolean writeTo(ByteBuffer message) {
		// A recorded length under 40 would be shorter than the header itself, so nothing is
		// written.
		if (fields[1] < 40) {
			return false;
		}
		message.position(0);
		// Field 7 is refreshed on every write, replacing any value read earlier.
		fields[7] = TimeUtils.toDayMillis(System.currentTimeMillis());
		for (int ii = 0; ii < fields.length; ++ii) {
			message.putInt(fields[ii]);
		}
		return true;
	}

	@Override
	public String toString() {
		return "begin=" + fields[0] + ",len=" + length() + ",msgType=" + getMsgType() + ",category=" + getCategory() + ",sequence="
				+ getSequence() + ",timestamp=" + getTimestamp() + "sourceID=" + getSourceId();
	}
}
