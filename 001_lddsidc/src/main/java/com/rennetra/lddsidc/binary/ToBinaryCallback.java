/*
 * Translator installed by BinaryServerSession.configure. It wraps the source into the output using
 * the owner's codec and current requestHeader, ignores the sequence argument, and accepts every
 * type.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.translator.MessageTranslator;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 将下联电文封装为二进制.
 */
class ToBinaryCallback implements MessageTranslator {
	final BinaryServerSession owner;

	ToBinaryCallback(BinaryServerSession owner) {
		this.owner = owner;
	}

	@Override
	public void translate(ByteBuffer source, ByteBuffer output, AtomicLong sequence) {
		owner.serverProtocol.wrapMessage(source, output, owner.requestHeader);
	}

	@Override
	public boolean accepts(Object type) {
		return true;
	}

}
