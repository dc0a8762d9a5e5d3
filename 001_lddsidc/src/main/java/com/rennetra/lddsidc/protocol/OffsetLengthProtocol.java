/*
 * Reads the packet length as a 4-byte int at offset 8, so 12 bytes must be present before it can
 * be taken. A value below 0 or above the buffer capacity raises an IOException.
 */
package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.buffer.PooledMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;

/**
 * 用偏移8处的4个字节读入的长度解析。
 * 
 */
public class OffsetLengthProtocol implements PacketCodec {

	/**
	 * 时间戳格式
	 * 
	 */
	public final static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	/**
	 * 读取长度所需的最小字节数
	 * 
	 */
	@Override
	public int getMinLength(PooledMessage message) {
		return 12;
	}

	/**
	 * 取得包格式中指示的总包长度
	 * 
	 */
	@Override
	public int getPacketLength(PooledMessage message) throws IOException {
		ByteBuffer buffer = message.getByteBuffer();
		// Reads by moving the position, then sets it to 0 rather than to where it was.
		buffer.position(8);
		int len = buffer.getInt();
		buffer.position(0);
		if (len < 0 || len > message.getByteBuffer().capacity()) {
			throw new IOException("SHBinaryProtocol Length error:" + len);
		}
		return len;
	}

	@Override
	public int getHeaderLength() {
		return 0;
	}
}
