/*
 * Turns one binary market-data block from in into framed records in out. Each record has a 24-byte
 * header (4-byte type code, 8-byte time, 8-byte sequence taken from the shared AtomicLong, 4-byte
 * body length), then the body, then a 4-byte additive checksum. encodeMessages first reads the
 * block-level flag with checkBackflow. It then reads the block header fields and, for each
 * repeated record, asks skipBackflowTrade whether to drop it. The vols map is kept by the caller
 * across blocks and holds the last accepted trade volume per security id.
 */
package com.rennetra.lddsidc.ezei.message;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class EzeiEncoder {
	/**
	 * Last value of the flag bit that checkBackflow saw. It starts at 0 and is used only to log a
	 * warning when the bit changes between blocks.
	 */
	private int backflowFlag = 0;
	public static final Charset UTF8;
	static {
		UTF8 = Charset.forName("UTF-8");
	}

	/**
	 * Reads the short at absolute offset 68 and takes its bit 4 through ByteUtils.bitAt. It then
	 * puts back the caller's position so decoding goes on from the same place. It returns true
	 * when the bit is 0.
	 */
	private boolean checkBackflow(ByteBuffer in) {
		int curPos = in.position();
		in.position(68);
		short extraTransInfo = in.getShort();
		int afterExtraTransInfo = ByteUtils.bitAt(extraTransInfo, 4);
		if (backflowFlag != afterExtraTransInfo) {
			LogQ.warn(
					"EzEI backflow flag changed, current flag:" + afterExtraTransInfo + ", last flag: " + backflowFlag);
			backflowFlag = afterExtraTransInfo;
		}
		in.position(curPos);
		return afterExtraTransInfo == 0;
	}

	public void encodeMessages(final long curTime, ByteBuffer in, ByteBuffer out, AtomicLong atomicLong, Map vols) {
		final boolean backflowFlag = checkBackflow(in);
		final byte transCode0 = in.get();
		final byte transCode1 = in.get();
		MarketDataConstants.skip(in, 8);
		final int rptSeq = in.getInt();
		MarketDataConstants.skip(in, 3);
		final short repeatNum = in.getShort();
		// A repeat count of zero writes nothing to out, not even a header.
		if (repeatNum == 0) {
			return;
		}
		for (int i = 0; i < repeatNum; ++i) {
			if (!skipBackflowTrade(backflowFlag, in, vols)) {
				int startPos = out.position();
				// Reserves the 24 header bytes so the body can be written first and its size
				// measured afterwards.
				out.position(out.position() + 24);
				out.put(transCode0);
				out.put(transCode1);
				out.putInt(rptSeq);
				this.copyBody(in, out, transCode0);
				int endPos = out.position();
				out.position(startPos);
				// The length excludes the header but counts transCode0, transCode1, rptSeq and
				// the copied body. For example, a record whose length field is 100 gives 2 + 4
				// + 98 = 104.
				this.writeHeader(curTime, out, "M102", atomicLong, endPos - startPos - 24);
				out.position(endPos);
				// The checksum covers header and body and sits after endPos, so the length
				// field does not count it.
				out.putInt(this.checksum(out, startPos, endPos));
			}
		}

	}

	public void writeHeader(long curTime, ByteBuffer buf, String body, AtomicLong atomicLong, int length) {
		putString(buf, body, 4);
		buf.putLong(curTime);
		long seq = atomicLong.incrementAndGet();
		buf.putLong(seq);
		buf.putInt(length);
	}

	/**
	 * Writes exactly field bytes when the text fits, padding with spaces (byte 32). The 24-byte
	 * header depends on type codes such as M102 being 4 bytes.
	 */
	public void putString(final ByteBuffer buf, String body, int field) {
		byte[] bs = body.getBytes(UTF8);
		int len = bs.length;
		if (bs.length > field) {
			len = field;
		}
		buf.put(bs, 0, len);
		for (int i = 0; i < field - bs.length; i++) {
			buf.put((byte) 32);
		}
	}

	/**
	 * Sums unsigned bytes with absolute get, so the buffer position is unchanged. For example,
	 * 0xFF and 0x02 give 257 % 256 = 1.
	 */
	public int checksum(ByteBuffer out, final int start, final int end) {
		int sum = 0;
		for (int i = start; i < end; ++i) {
			sum += (out.get(i) & 255);
		}
		return sum % 256;
	}

	/**
	 * Peeks at a record (length, security id, trade volume) and leaves in at the record start
	 * unless the record is skipped. The first volume seen for an id is always stored. If the
	 * stored volume is 1000 and the new one is 900, a warning is logged. The record is then
	 * skipped only when backflowFlag is true; the stored 1000 is kept and in moves past
	 * entityLength bytes. Otherwise 900 replaces 1000.
	 */
	private boolean skipBackflowTrade(final boolean backflowFlag, ByteBuffer in, Map vols) {
		int recordStart = in.position();
		final short entityLength = in.getShort();
		MarketDataConstants.skip(in, 5);
		String securityId = ByteUtils.readString(in, 8);
		MarketDataConstants.skip(in, 16);
		long tradeVolume = in.getLong();
		Long lastTradeVolume = (Long) vols.get(securityId);
		if (lastTradeVolume == null) {
			vols.put(securityId, tradeVolume);
			in.position(recordStart);
			return false;
		} else {
			boolean backflow = tradeVolume < lastTradeVolume;
			if (backflow) {
				LogQ.warn("TradeVolume backflow, securityID: " + securityId + ", tradeVolume: " + tradeVolume
						+ ", last tradeVolume:" + lastTradeVolume);
			}

			if (backflowFlag && backflow) {
				in.position(recordStart + entityLength);
				return true;
			} else {
				vols.put(securityId, tradeVolume);
				in.position(recordStart);
				return false;
			}
		}
	}

	/**
	 * The record's length short counts itself, so the record spans length bytes and the copy
	 * writes length - 2 bytes. The 4-byte field at body offset 61 goes first, then body bytes 0 to
	 * 60, then the bytes after that field. For example, length 100 writes 4 + 61 + 33 = 98 bytes.
	 * The input limit is restored at the end.
	 */
	public void copyBody(ByteBuffer in, ByteBuffer out, int transCode0) {
		try {
			short length = in.getShort();
			if (out.remaining() < length) {
				throw new Exception("message buffer length not enough. need: " + (out.position() + length));
			}
			int endPos = in.limit();
			int curPos = in.position();
			// 67 is the smallest length that still holds the 2-byte length, 61 bytes before the
			// moved field and the 4-byte field itself.
			if (length < 61 + 2 + 4 || curPos - 2 + length > endPos) {
				throw new Exception("invalid record length: " + length);
			}
			// the 4-byte field at offset 61 is written first, then the body around it
			MarketDataConstants.skip(in, 61);
			out.putInt(in.getInt());
			in.position(curPos);
			in.limit(curPos + 61);
			out.put(in);
			in.limit(in.position() + (length - 61 - 2));
			MarketDataConstants.skip(in, 4);
			out.put(in);
			in.limit(endPos);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Writes an M101 record whose body is the next 14 bytes of in, followed by its checksum. The
	 * header's length field is fixed at 14.
	 */
	public ByteBuffer encodeStatusBlock(long curTime, ByteBuffer in, ByteBuffer out, AtomicLong atomicLong) {
		int startPos = out.position();
		writeHeader(curTime, out, "M101", atomicLong, 14);
		int endPos = in.limit();
		in.limit(in.position() + 14);
		out.put(in);
		in.limit(endPos);
		out.putInt(this.checksum(out, startPos, out.position()));
		return out;
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable travels up unchanged. The
		// RuntimeException return type only lets callers write throw rethrow(t).
		throw (T) thrown;
	}

}
