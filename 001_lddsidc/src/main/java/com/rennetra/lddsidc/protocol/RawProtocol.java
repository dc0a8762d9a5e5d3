/*
 * Treats the whole buffer as one packet: no minimum length, packet length equal to capacity, and a
 * 40-byte header.
 */
package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.buffer.PooledMessage;

/**
 * 对于直接的TCP报文返回缓冲区容量
 * 
 */
public class RawProtocol implements PacketCodec {

	@Override
	public int getMinLength(PooledMessage message) {
		return 0;
	}

	@Override
	public int getPacketLength(PooledMessage message) {
		return message.getByteBuffer().capacity();
	}

	@Override
	public int getHeaderLength() {
		return 40;
	}

	public String readExtra(PooledMessage message) {
		return null;
	}
}
