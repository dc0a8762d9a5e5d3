/*
 * Contract for decoders: accept filters messages, and decode turns input bytes into output bytes.
 */
package com.rennetra.lddsidc.ezei;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

public interface MessageHandler {
	public boolean accept(Object message);

	public void decode(ByteBuffer input, ByteBuffer output, AtomicLong seq);
}
