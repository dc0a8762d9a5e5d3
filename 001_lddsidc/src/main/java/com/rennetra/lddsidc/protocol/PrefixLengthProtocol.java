/*
 * Reads the packet length from the first 4 bytes of the buffer. The caller's position is restored,
 * and a length below 0 or above capacity raises an IOException.
 */
package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.buffer.PooledMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;

/**
 * 用开头的4个字节读入的长度解析。
 * 
 */
public class PrefixLengthProtocol implements PacketCodec {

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
		return 4;
	}

	/**
	 * 取得包格式中指示的总包长度
	 * 
	 */
	@Override
	public int getPacketLength(PooledMessage message) throws IOException {
		ByteBuffer buffer = message.getByteBuffer();
		// Saving and restoring the position lets this run while data is still being filled in
		// after it.
		int b = buffer.position();
		buffer.position(0);
		int len = buffer.getInt();
		buffer.position(b);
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
