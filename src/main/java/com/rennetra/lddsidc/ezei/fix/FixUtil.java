/*
 * Message-type code constants and two checksums that add unsigned bytes modulo 256.
 */
package com.rennetra.lddsidc.ezei.fix;

import java.nio.ByteBuffer;

public class FixUtil {
	static String MD_CODE_ONE = "MD001";
	static String MD_CODE_TWO = "MD002";
	static String MD_CODE_201 = "MD201";
	static String MD_CODE_FOUR = "MD004";
	static String MD_CODE_301 = "MD301";
	static String MD_CODE_101 = "MD101";
	static String MD_CODE_102 = "MD102";

	public static int MSG_TYPE_11 = 11;
	public static int MSG_TYPE_30 = 30;
	public static int MSG_TYPE_17 = 17;
	public static int MSG_TYPE_54 = 54;

	public static int MSG_TYPE_6 = 6;
	public static int MSG_TYPE_7 = 7;
	public static int MSG_TYPE_56 = 56;
	public static int MSG_TYPE_57 = 57;
	public static int MSG_TYPE_58 = 58;
	public static int MSG_TYPE_38 = 38;
	public static int MSG_TYPE_39 = 39;

	/**
	 * Unlike EzeiEncoder.checksum, the third argument is a length, not an end index. For example,
	 * bytes 200 and 100 sum to 300, giving 44.
	 */
	public static int checksumBytes(final byte src[],final int start, final int length) {
		int sum = 0;
		for (int i = start; i < (start + length); ++i) {
			sum += ((int) src[i] & 0xff);
		}
		return sum % 256;
	}

	/**
	 * Same sum as checksumBytes but read from a ByteBuffer with absolute get, so its position is
	 * not changed.
	 */
	public static int checksumBuffer(ByteBuffer out, final int start, final int length) {
		int sum = 0;
		for (int i = start; i < (start + length); ++i) {
			sum += (out.get(i) & 0xff);
		}
		return sum % 256;
	}

}
