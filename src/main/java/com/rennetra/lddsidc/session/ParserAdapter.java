/*
 * Adapts a RealtimeSession to MessageHandler: decode forwards input to the session codec's
 * forwardBuffer with the session's shared header, ignoring sequence, and accept admits everything.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.ezei.MessageHandler;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

class ParserAdapter implements MessageHandler {
	final RealtimeSession owner;

	ParserAdapter(RealtimeSession owner) {
		this.owner = owner;
	}

	@Override
	public void decode(ByteBuffer input, ByteBuffer output, AtomicLong sequence) {
		this.owner.protocolCodec.forwardBuffer(input, output, this.owner.header);
	}

	@Override
	public boolean accept(Object o) {
		return true;
	}
}
