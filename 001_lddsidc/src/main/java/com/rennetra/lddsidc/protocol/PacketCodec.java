/*
 * The framing contract: the minimum bytes needed, the full packet length found from buffered
 * bytes, and a fixed header length.
 */
package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.buffer.PooledMessage;

import java.io.IOException;

public interface PacketCodec {

	public int getMinLength(PooledMessage msg);

	public int getPacketLength(PooledMessage msg) throws IOException;

	public int getHeaderLength();
}
