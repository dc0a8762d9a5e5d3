/*
 * Decodes one framed EzEI market-data message into an output buffer. It skips the frame header,
 * reads a 4-byte type and an 8-byte time, and hands M201 bodies or M101 status blocks to
 * EzeiEncoder. Output is written from offset 40 and flipped for reading. Per-category message maps
 * live in the shared typeMaps, keyed by the category of the FrameHeader given at construction, so
 * that header must hold the current frame's category when decode runs.
 */
package com.rennetra.lddsidc.ezei.message;

import com.rennetra.lddsidc.ezei.MessageHandler;
import com.rennetra.lddsidc.protocol.FrameHeader;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class MarketDataHandler implements MessageHandler {
	private EzeiEncoder parser = new EzeiEncoder();
	// per-category message maps
	private Map typeMaps = null;
	private FrameHeader category;

	public MarketDataHandler(Map typeMaps, FrameHeader category) {
		this.typeMaps = typeMaps;
		this.category = category;
	}

	private String readType(ByteBuffer input) {
		byte[] type = new byte[4];
		input.get(type);
		return new String(type).trim();
	}

	@Override
	public void decode(ByteBuffer input, ByteBuffer output, AtomicLong seq) {
		try {
			input.position(input.position() + 40);
			MarketDataConstants.skip(input, 4);
			String type = readType(input);
			long time = input.getLong();
			MarketDataConstants.skip(input, 14);
			output.position(40);
			if ("M201".equalsIgnoreCase(type)) {
				int c = category.getCategory();
				Map messageMaps = (Map) typeMaps.get(c);
				if (messageMaps == null) {
					messageMaps = new HashMap();
					typeMaps.put(c, messageMaps);
				}
				parser.encodeMessages(time, input, output, seq, messageMaps);
			} else if ("M101".equalsIgnoreCase(type)) {
				parser.encodeStatusBlock(time, input, output, seq);
			} else {
				throw new Exception("unsupported type: " + type);
			}
			output.flip();
		} catch (Throwable t) {
			// Any failure, including the unsupported-type exception, reaches the caller unwrapped.
			throw sneakyThrow(t);
		}
	}

	@Override
	public boolean accept(Object messageType) {
		return true;
	}

	// rethrows the original exception without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
