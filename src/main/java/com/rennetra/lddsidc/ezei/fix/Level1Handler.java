/*
 * Handles one framed message. decode reads a FrameHeader from in and then sends the rest by its
 * category. Categories 11, 30, 17 and 54 carry FIX text: msgType h is a run of whole messages,
 * each ending at tag 10, and msgType W carries a FAST payload located by tags 96 and 95.
 * Categories 6, 7, 38, 39, 56, 57 and 58 carry raw FAST bytes. MessageConverter writes the output
 * from position 40 of out, and out is then flipped. accept must run first because it creates the
 * converter. decodedMessage and codec keep state between calls, so calls on one instance must not
 * overlap.
 */
package com.rennetra.lddsidc.ezei.fix;

import com.rennetra.lddsidc.ezei.MessageHandler;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.utils.GroupValues;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.openfast.GroupValue;

public class Level1Handler implements MessageHandler {
	

	private String configPath = "../conf/SSE_GP_MarketData_Templates.xml";
	/**
	 * Null until accept succeeds.
	 */
	private MessageConverter builder;
	private FixMessageCodec codec = new FixMessageCodec();
	private FrameHeader decodedMessage = new FrameHeader();

	public void decodeGroups(ByteBuffer in, ByteBuffer out, AtomicLong atomicLong) {
		try {
			final HashMap fields = codec.parseFields(in);
			// Tag 10 (CheckSum) is the last field, so without it the message is treated as cut
			// short.
			if (null == fields.get(10)) {
				throw new Exception("message is incomplete");
			}
			// parseFields stores tag 96 as the offset of the first payload byte, and tag 95 as its
			// length.
			final int fastStartPosition = GroupValues.getStepInt(fields, Integer.valueOf(96));
			final int fastLength = GroupValues.getStepInt(fields, Integer.valueOf(95));
			if (fastLength < 0) {
				throw new Exception("bodyLength < 0");
			}
			final byte[] bytes = new byte[fastLength];
			// The offset is absolute because parseFields began at position 0 of this buffer.
			in.position(fastStartPosition);
			if (in.remaining() < fastLength) {
				throw new Exception("message is incomplete");
			}
			in.get(bytes);
			final List groups = builder.parseFast(bytes);
			for (int j = 0; j < groups.size(); ++j) {
				final GroupValue group = (GroupValue) groups.get(j);
				builder.encodeGroup(group, out, fields, atomicLong);
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public void decodeAll(ByteBuffer in, ByteBuffer out, AtomicLong atomicLong) {
		while (in.hasRemaining()) {
			// Each call stops after tag 10, which leaves in at the start of the next message for
			// the loop.
			final HashMap fields = codec.parseUntilChecksum(in);
			builder.encodeMessage(out, fields, atomicLong);
		}
	}

	private boolean isTypeGroupOne(FrameHeader decodedMessage) {
		return decodedMessage.getCategory() == FixUtil.MSG_TYPE_11 || decodedMessage.getCategory() == FixUtil.MSG_TYPE_30
				|| decodedMessage.getCategory() == FixUtil.MSG_TYPE_17
				|| decodedMessage.getCategory() == FixUtil.MSG_TYPE_54;
	}

	private boolean isTypeGroupTwo(FrameHeader decodedMessage) {
		return decodedMessage.getCategory() == FixUtil.MSG_TYPE_6
				|| decodedMessage.getCategory() == FixUtil.MSG_TYPE_58
				|| decodedMessage.getCategory() == FixUtil.MSG_TYPE_7
				|| decodedMessage.getCategory() == FixUtil.MSG_TYPE_56
				|| decodedMessage.getCategory() == FixUtil.MSG_TYPE_57
				|| decodedMessage.getCategory() == FixUtil.MSG_TYPE_38
				|| decodedMessage.getCategory() == FixUtil.MSG_TYPE_39;
	}

	private void handleFastMessage(ByteBuffer in, ByteBuffer out, AtomicLong atomicLong) {
		try {
			final byte[] buf = new byte[in.limit() - in.position()];
			in.get(buf);
			final List fields = builder.parseFast(buf);
			if (fields == null) {
				throw new Exception("fast message parse error!");
			}
			builder.encodeFast(out, fields, decodedMessage, atomicLong);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private void handleLevel1Message(ByteBuffer in, ByteBuffer out, AtomicLong atomicLong) {
		try {
			final byte[] nonFastBytes = new byte[in.limit() - in.position()];
			in.get(nonFastBytes);
			// Only fields before tag 49 are scanned, which is enough to reach tag 35.
			final String msgType = codec.parseMsgType(nonFastBytes);
			final ByteBuffer buffer = ByteBuffer.wrap(nonFastBytes);
			switch (msgType) {
			case "h":
				decodeAll(buffer, out, atomicLong);
				break;
			case "W":
				decodeGroups(buffer, out, atomicLong);
				break;
			default:
				throw new Exception("invalid msgType for Level-1, which is " + msgType);
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public void decode(ByteBuffer in, ByteBuffer out, AtomicLong atomicLong) {
		try {
			decodedMessage.readFrom(in);
			// Decoded output starts at position 40.
			out.position(40);
			if (isTypeGroupOne(decodedMessage)) {
				handleLevel1Message(in, out, atomicLong);
			} else if (isTypeGroupTwo(decodedMessage)) {
				handleFastMessage(in, out, atomicLong);
			} else {
				throw new Exception("no support catogry:" + decodedMessage.getCategory());
			}
			out.flip();
			// Clears the header so the next frame starts from a reset FrameHeader.
			decodedMessage.initHeader(0);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public boolean accept(final Object obj) {
		try {
			// A null or empty argument keeps the default template path.
			if (obj != null) {
				final String temp = (String) obj;
				if (!"".equals(temp)) {
					this.configPath = temp;
				}
			}
			builder = new MessageConverter(this.configPath);
			builder.load();
			return true;
		} catch (Exception e) {
			// Failure is reported by returning false rather than throwing, which leaves builder
			// unusable.
			e.printStackTrace();
			return false;
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
