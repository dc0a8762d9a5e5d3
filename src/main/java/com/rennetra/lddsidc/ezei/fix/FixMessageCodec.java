/*
 * Builds and parses FIX tag=value text with fields separated by SOH (\001). The encode methods
 * create a header with tags 35, 49, 56, 34, 52 and 347, then a body, an optional binary payload,
 * and finishMessage adds 8/9 in front and 10 at the end. The parse methods fill one shared fields
 * map with Integer tag keys and return that same instance. Each parse clears it, so a caller must
 * use the result before parsing again. seqCounter and securityTypeCounts live as long as the
 * instance.
 */
package com.rennetra.lddsidc.ezei.fix;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class FixMessageCodec {

	/**
	 * Scratch buffers reused by every parse for the current tag digits and value text.
	 */
	protected StringBuffer tagBuffer;
	protected StringBuffer valueBuffer;
	protected LinkedHashMap fields;
	protected Vector groups;
	/**
	 * Last MsgSeqNum (tag 34) issued; buildHeader pre-increments it, so the first message gets 1.
	 */
	protected long seqCounter;
	/**
	 * Per-SecurityType counters. encodeMessage and encodeTradingStatus both advance them and write
	 * the count as tag 1181.
	 */
	private Map securityTypeCounts;

	public FixMessageCodec() {
		tagBuffer = new StringBuffer(32);
		valueBuffer = new StringBuffer(256);
		fields = new LinkedHashMap();
		groups = new Vector();
		seqCounter = 0L;
		securityTypeCounts = new HashMap();
	}

	public StringBuffer buildHeader(Map map) {
		StringBuffer header = new StringBuffer(1024);
		// Appending an int writes its decimal digits, so this produces the text 35.
		header.append(35);
		header.append('=');
		header.append((String) map.get("msgType"));
		header.append('\001');
		header.append(49);
		header.append('=');
		header.append("EzEI.1.1");
		header.append('\001');
		header.append(56);
		header.append('=');
		header.append("EzSR.2010600");
		header.append('\001');
		header.append(34);
		header.append('=');
		header.append(seqCounter += 1L);
		header.append('\001');
		header.append(52);
		header.append('=');
		header.append((String) map.get("SendingTime"));
		header.append('\001');
		header.append(347);
		header.append('=');
		header.append("GBK");
		header.append('\001');
		return header;
	}

	public byte[] encodeMessage(Map map, byte raw[], int marketDataGroup) {
		StringBuffer info = new StringBuffer(1024);
		info.append(167);
		info.append('=');
		info.append(padSecurityType(map));
		info.append('\001');
		info.append(339);
		info.append('=');
		info.append((String) map.get("TradSesMode"));
		info.append('\001');
		info.append(1180);
		info.append('=');
		info.append((String) map.get("ApplID"));
		info.append('\001');
		info.append(1181);
		info.append('=');
		// The first message for a SecurityType gets 1181=1, the next one gets 2, and so on.
		Integer seq = (Integer) securityTypeCounts.get(map.get("SecurityType"));
		if (seq != null) {
			seq = Integer.valueOf(seq.intValue() + 1);
			securityTypeCounts.put(map.get("SecurityType"), seq);
		} else {
			seq = Integer.valueOf(1);
			securityTypeCounts.put(map.get("SecurityType"), seq);
		}
		info.append(securityTypeCounts.get(map.get("SecurityType")));
		info.append('\001');
		info.append(75);
		info.append('=');
		info.append((String) map.get("TradeDate"));
		info.append('\001');
		info.append(779);
		info.append('=');
		info.append((String) map.get("LastUpdateTime"));
		info.append('\001');
		info.append(265);
		info.append('=');
		info.append((String) map.get("MDUpdateType"));
		info.append('\001');
		info.append(5468);
		info.append('=');
		info.append(String.valueOf(marketDataGroup));
		info.append('\001');
		info.append(95);
		info.append('=');
		info.append(String.valueOf(raw.length));
		info.append('\001');
		// Tag 96 is left without an SOH on purpose: the raw payload follows it directly, and
		// finishMessage adds the closing SOH.
		info.append(96);
		info.append('=');
		return finishMessage(map, info, raw);
	}

	public byte[] encodeTradingStatus(Map map) {
		StringBuffer info = new StringBuffer(1024);
		info.append(167);
		info.append('=');
		info.append(padSecurityType(map));
		info.append('\001');
		Integer seq = (Integer) securityTypeCounts.get(map.get("SecurityType"));
		if (seq != null) {
			seq = Integer.valueOf(seq.intValue() + 1);
			securityTypeCounts.put(map.get("SecurityType"), seq);
		} else {
			seq = Integer.valueOf(1);
			securityTypeCounts.put(map.get("SecurityType"), seq);
		}
		info.append(1181);
		info.append('=');
		info.append(seq);
		info.append('\001');
		info.append(339);
		info.append('=');
		info.append((String) map.get("TradSesMode"));
		info.append('\001');
		info.append(336);
		info.append('=');
		info.append((String) map.get("TradingSessionID"));
		info.append('\001');
		info.append(393);
		info.append('=');
		// This last value is also left open; finishMessage's trailing SOH ends it.
		info.append((String) map.get("TotNoRelatedSym"));
		return finishMessage(map, info, (byte[]) null);
	}

	public byte[] finishMessage(Map map, StringBuffer marketDataGroup, byte payload[]) {
		int byteLengthFastMessage = 0;
		byte result[];
		byte full[];
		if (payload != null)
			byteLengthFastMessage = payload.length;
		else
			byteLengthFastMessage = 0;

		StringBuffer full1 = new StringBuffer(1024);
		StringBuffer header = buildHeader(map);
		int byteLengthHeader = header.toString().getBytes().length;
		int byteLengthBody = marketDataGroup.toString().getBytes().length;

		// BodyLength counts everything after the 9= field up to and including the SOH before tag
		// 10; the +1 is that final SOH.
		int byteLength = byteLengthHeader + byteLengthBody + byteLengthFastMessage + 1;

		full1.append("8=");
		full1.append("FIXT.1.1");
		full1.append('\001');
		full1.append("9=");
		// For example, a 50-byte header, a 100-byte body and no payload give 151. The prefix
		// 8=FIXT.1.1 SOH 9=151 SOH is then 17 bytes, so totalLength is 168.
		full1.append(String.valueOf(byteLength));
		full1.append('\001');

		int byteLengthFull1 = full1.toString().getBytes().length;
		int totalLength = byteLength + byteLengthFull1;

		result = new byte[totalLength];

		System.arraycopy(full1.toString().getBytes(), 0, result, 0, byteLengthFull1);
		System.arraycopy(header.toString().getBytes(), 0, result, byteLengthFull1, byteLengthHeader);
		System.arraycopy(marketDataGroup.toString().getBytes(), 0, result, byteLengthFull1 + byteLengthHeader,
				byteLengthBody);

		if (payload != null)
			System.arraycopy(payload, 0, result, byteLengthFull1 + byteLengthHeader + byteLengthBody,
					byteLengthFastMessage);

		System.arraycopy(String.valueOf('\001').getBytes(), 0, result, totalLength - 1, 1);

		int checksum = FixUtil.checksumBytes(result, 0, totalLength);

		String part2 = "10=";
		// Zero-pads the checksum to three digits, so 7 becomes 10=007.
		for (int i = 0; i < 3 - String.valueOf(checksum).length(); i++) {
			part2 += "0";
		}
		part2 += String.valueOf(checksum);
		part2 += '\001';

		full = new byte[totalLength + part2.length()];
		System.arraycopy(result, 0, full, 0, totalLength);
		System.arraycopy(part2.getBytes(), 0, full, totalLength, part2.length());
		return full;

	}

	/**
	 * Two-state scanner: state 0 collects tag digits until '=' and state 1 collects the value
	 * until SOH. It stops when it reaches tag 49, so only the leading fields are stored. It
	 * returns tag 35, or null if that tag came later or was missing.
	 */
	public String parseMsgType(byte nonFastBytes[]) {
		fields.clear();
		int i = 0;
		int tag = 0;
		int state = 0;
		tagBuffer.setLength(0);
		valueBuffer.setLength(0);
		for (; i < nonFastBytes.length; i++) {
			char ch = (char) nonFastBytes[i];
			if (state == 0) {
				if (ch == '=') {
					state = 1;
					tag = Integer.parseInt(tagBuffer.toString());
					tagBuffer.setLength(0);
					if (tag == 49)
						break;
				} else {
					tagBuffer.append(ch);
				}
			} else if (ch == '\001') {
				fields.put(tag, valueBuffer.toString());
				valueBuffer.setLength(0);
				state = 0;
			} else {
				valueBuffer.append(ch);
			}
		}

		return (String) fields.get(35);
	}

	/**
	 * Always rescans from position 0. At tag 96 it stores the index just after '=' as the value.
	 * If tag 95 has already been parsed, it jumps over that many payload bytes so binary data is
	 * not read as tags. For example, with 95=3 and the '=' of 96 at index 7, the value is 8, the
	 * bytes at 8 to 10 are skipped, and reading resumes at 11.
	 */
	public HashMap parseFields(ByteBuffer buffer) {
		fields.clear();
		int i = 0;
		int tag = 0;
		int state = 0;
		tagBuffer.setLength(0);
		valueBuffer.setLength(0);
		buffer.position(0);
		for (; i < buffer.limit(); i++) {
			char ch = (char) buffer.get();
			if (state == 0) {
				if (ch == '=') {
					state = 1;
					tag = Integer.parseInt(tagBuffer.toString());
					tagBuffer.setLength(0);
					if (tag == 96) {
						valueBuffer.setLength(0);
						valueBuffer.append(i + 1);
						if (fields.containsKey(95)) {
							int length = Integer.parseInt((String) fields.get(Integer.valueOf(95)));
							i += length;
							buffer.position(i + 1);
						}
					}
				} else {
					tagBuffer.append(ch);
				}
			} else if (ch == '\001') {
				fields.put(tag, valueBuffer.toString());
				valueBuffer.setLength(0);
				state = 0;
			} else {
				valueBuffer.append(ch);
			}
		}

		return fields;
	}

	/**
	 * Same scan as parseFields, but it reads on from the buffer's current position and stops right
	 * after the SOH that ends tag 10.
	 */
	public HashMap parseUntilChecksum(ByteBuffer buffer) {
		fields.clear();
		int start = buffer.position();
		int i = 0;
		int tag = 0;
		int state = 0;
		tagBuffer.setLength(0);
		valueBuffer.setLength(0);
		for (; i < buffer.limit(); i++) {
			char ch = (char) buffer.get();
			if (state == 0) {
				if (ch == '=') {
					state = 1;
					tag = Integer.parseInt(tagBuffer.toString());
					tagBuffer.setLength(0);
					if (tag == 96) {
						valueBuffer.setLength(0);
						valueBuffer.append(i + 1);
						if (fields.containsKey(95)) {
							int length = Integer.parseInt((String) fields.get(Integer.valueOf(95)));
							i += length;
							buffer.position(start + i + 1);
						}
					}
				} else {
					tagBuffer.append(ch);
				}
			} else if (ch == '\001') {
				fields.put(tag, valueBuffer.toString());
				valueBuffer.setLength(0);
				state = 0;
				if (tag == 10) {
					break;
				}
			} else {
				valueBuffer.append(ch);
			}
		}

		return fields;
	}

	/**
	 * Left-pads a one-character SecurityType with '0', so 2 becomes 02. Null or longer values are
	 * returned unchanged.
	 */
	public String padSecurityType(Map map) {
		String securityType = (String) map.get("SecurityType");
		if (securityType != null && securityType.length() < 2) {
			securityType = '0' + securityType;
		}
		return securityType;
	}
}
