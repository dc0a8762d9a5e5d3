/*
 * Adapts BinarySession2 to MessageHandler for encodeResponse. decode ignores the sequence
 * argument and relays through the owner's codec using the header the owner matched last. accept
 * accepts every object.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.ezei.MessageHandler;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

class BinarySessionCallback implements MessageHandler
{
	final BinarySession2 owner;
	
	BinarySessionCallback(BinarySession2 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void decode(ByteBuffer in, ByteBuffer out, AtomicLong sequence)
	{
		owner.binaryCodec.buildRelay(in, out, owner.requestParams);
	}

	@Override
	public boolean accept(Object obj)
	{
		return true;
	}

}
