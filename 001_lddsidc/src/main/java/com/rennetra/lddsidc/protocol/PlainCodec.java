/*
 * Handles packets with no length field: the length is the bytes buffered so far minus a header
 * size, which is 40 unless the constructor sets another.
 */
package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.buffer.PooledMessage;

public class PlainCodec implements PacketCodec {

	private int headerSize = 40;

	public PlainCodec() {

	}

	public PlainCodec(int headerSize) {
		this.headerSize = headerSize;
	}

	@Override
	public int getMinLength(PooledMessage msg) {
		return 0;
	}

	@Override
	public int getPacketLength(PooledMessage msg) {
		// For example, position 140 with the 40-byte header gives 100.
		return msg.getByteBuffer().position() - headerSize;
	}

	@Override
	public int getHeaderLength() {
		return headerSize;
	}
}
