/*
 * Reads typed fields from OpenFAST GroupValue messages and from integer-keyed maps of strings.
 * Absent fields get zero or zero-filled defaults. Byte fields are written into a ByteBuffer at a
 * fixed width, padded with zero bytes. Oversize input and bad map entries are rethrown through
 * sneakyThrow, so callers get the checked exception with no throws clause.
 */
package com.rennetra.lddsidc.utils;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.openfast.GroupValue;

public class GroupValueUtils {
	private final static byte[] EMPTY_BYTES = new byte[]{};

	/**
	 * Undefined fields read as 0, so callers cannot tell a missing field from an explicit zero.
	 */
	public static int getInt(GroupValue msg, String name) {
		if (msg.isDefined(name))
			return msg.getInt(name);
		return 0;
	}

	/**
	 * The int key is boxed to Integer for the lookup, and the value must be a decimal String.
	 * Otherwise Integer.valueOf throws NumberFormatException, or the cast throws
	 * ClassCastException.
	 */
	public static int getIntFromMap(HashMap fieldStepMap , int nr ) {

		if (null != fieldStepMap.get(nr))
			return Integer.valueOf((String) fieldStepMap.get(nr));
		return 0;
	}
	public static long getLong(GroupValue msg, String name) {
		if (msg.isDefined(name))
			return msg.getLong(name);
		return 0;
	}

	/**
	 * Narrowing to byte keeps the low 8 bits, so 300 becomes 44.
	 */
	public static byte getByte(GroupValue msg, String name) {
		if (msg.isDefined(name))
			return (byte)msg.getInt(name);
		return 0;
	}
	/**
	 * Always returns a new array of exactly length bytes. Longer source data is cut, shorter data
	 * leaves trailing zeros, and an undefined field gives all zeros.
	 */
	public static byte[] getBytes2(GroupValue msg, String name, int length) {
		final byte[] ret = new byte[length];
		if (msg.isDefined(name)) {
			final byte[] srcBytes = msg.getBytes(name);

			System.arraycopy(srcBytes, 0, ret, 0, Math.min(length, srcBytes.length));
		}
		return ret;
	}




	public static byte[] getBytesFromMap(HashMap fieldStepMap, int nr, int length) {
		final byte[] ret = new byte[length];
		if (null != fieldStepMap.get(nr)) {
			// String.getBytes uses the platform default charset, so the bytes for non-ASCII text
			// depend on JVM settings.
			final byte[] srcBytes = ((String)fieldStepMap.get(nr)).getBytes();

			System.arraycopy(srcBytes, 0, ret, 0, Math.min(length, srcBytes.length));
		}
		return ret;
	}

	/**
	 * Undefined fields return the shared zero-length array, which makes the padding helpers write
	 * only zeros for them.
	 */
	public static byte[] getBytesOrEmpty(GroupValue msg, String name) {
		if (!msg.isDefined(name)) {
			return EMPTY_BYTES;
		}

		return msg.getBytes(name);
	}
	
	/**
	 * Writes exactly length bytes: src followed by zero bytes. A null src writes length zeros, and
	 * a src longer than length throws before anything is written.
	 */
	public static void putPadded(ByteBuffer buf, byte[] src, int length) {
		try {
			if (src == null) {
				src = new byte[length];
			}
			if (src.length > length)
				throw new Exception("最大length为" + length);
			
			int rest = length - src.length;
			buf.put(src);
			if (rest > 0) {
				buf.put(new byte[rest]);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Same layout as putPadded, with the bytes taken from the named field. An undefined field
	 * writes length zero bytes.
	 */
	public static void putFieldPadded(ByteBuffer buf, GroupValue msg, String name, int length) {
		try {
			byte[] src = getBytesOrEmpty(msg, name);
			if (src == null) {
				src = new byte[length];
			}
			if (src.length > length)
				throw new Exception(name + "length is out of bound, src.length = "+ src.length + ", bytes length =" + length);
			int rest = length - src.length;
			buf.put(src);
			if (rest > 0) {
				buf.put(new byte[rest]);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Multiplies the decimal by scale and drops the fraction toward zero. Example: 12.345 with
	 * scale 100 is 1234.5, returned as 1234.
	 */
	public static long getScaledLong(GroupValue msg, String name,
			BigDecimal scale) {
		if (msg.isDefined(name)) {
			BigDecimal converted = msg.getBigDecimal(name).multiply(scale);
			return converted.longValue();
		}
		return 0;
	}

	/**
	 * Unlike getIntFromMap, a missing, empty or non-numeric entry here is an error: an Exception
	 * naming the key is thrown unchecked.
	 */
	public static int getStepValue(Map fieldStepMap ,Integer encodred) {
		try {
			String mapValue = (String) fieldStepMap.get(encodred);

			if (null == mapValue || "".equals(mapValue)) {
				throw new Exception("StepMap no "+ encodred);
			}
			int vle = 0;
			try {
				vle = Integer.valueOf((String) fieldStepMap.get(encodred));
			} catch (Exception e) {
				throw new Exception("StepMap no "+ encodred);
			}
			return vle;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
