/*
 * Helpers for fixed-width UTF-8 text fields in a ByteBuffer, hex conversion of byte arrays, and a
 * byte-sum checksum over part of a buffer. putString and readString both advance the buffer
 * position, so callers lay out fields in sequence.
 */
package com.rennetra.lddsidc.utils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class ByteUtils {
	public static final Charset UTF8 = Charset.forName("UTF-8");
	
	/**
	 * The field always takes exactly minLen bytes: longer text is cut and shorter text is padded
	 * with spaces. Example: "ab" with minLen 4 writes a, b, space, space.
	 */
	public static void putString(ByteBuffer buf, String text, int minLen) {
		byte[] bytes = text.getBytes(UTF8);
		int writeLen = minLen > bytes.length ? bytes.length : minLen;
		buf.put(bytes, 0, writeLen);
		for(int paddingNr = 0 ; paddingNr < minLen - bytes.length ; paddingNr++) {
			buf.put((byte)' ');
		}
	}
	
	public static String readString(ByteBuffer buf, int len) {
		byte[] bytes = new byte[len];
		buf.get(bytes);
		// trim strips the space padding that putString adds, along with any other leading or
		// trailing characters at or below the space character.
		return new String(bytes, UTF8).trim();
	}
	
	/**
	 * 把字节数组转换成16进制字符串
	 */
	public final static String toHexString(byte[] bArray) {
		StringBuffer sb = new StringBuffer(bArray.length);
		String sTemp;
		for (int i = 0; i < bArray.length; i++) {
			// Masking with 0xFF maps negative bytes to 00..FF, and a one-digit result gets a
			// leading zero. Example: byte 10 gives "0A".
			sTemp = Integer.toHexString(0xFF & bArray[i]);
			if (sTemp.length() < 2)
				sb.append(0);
			sb.append(sTemp.toUpperCase());
		}
		return sb.toString();
	}

	/**
	 * 把16进制字符串转换成字节数组
	 */
	public static byte[] fromHexString(String str) {
		byte[] bytes = new byte[str.length() / 2];
		char[] c = str.toCharArray();
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) hexCharValue(c[i * 2]); // high nibble
			// Shifts the high nibble left by four and ORs in the low nibble, so "1F" gives 0x1F.
			// Because the length is halved, an odd trailing character is ignored.
			bytes[i] = (byte) ((bytes[i] << 4) | hexCharValue(c[i * 2 + 1])); // low
		}
		return bytes;
	}
	
	private static int hexCharValue(char c) {
		String CHARS = "0123456789ABCDEF";
		return (byte) CHARS.indexOf(c);
	}
	
	public static int checksum(ByteBuffer buf, int begin) {
		byte ret = 0;
		for(int i = begin ; i< buf.position(); i++) {
			ret += buf.get(i);
		}
		// Sums the bytes from begin up to the current position into a wrapping signed byte, then
		// maps the sum to 0..255. Example: bytes 200 and 100 wrap to 44. Absolute get(i) leaves
		// the position unchanged.
		return ret >= 0 ? ret : ret + 256;
	}
	
}
