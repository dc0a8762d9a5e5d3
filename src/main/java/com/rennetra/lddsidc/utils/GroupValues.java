/*
 * Pulls typed values out of OpenFAST GroupValue messages and string-valued parameter maps,
 * defaulting absent fields to zero or empty. It also writes byte fields into ByteBuffers at a
 * fixed width. The padding helpers put exactly maxlen bytes, zero-filling short input. Errors in
 * them and in getStepInt are rethrown unchecked through sneakyThrow.
 */
package com.rennetra.lddsidc.utils;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.openfast.GroupValue;

public class GroupValues {
	private static final byte[] EMPTY = {};

	public static int getIntOrZero(GroupValue gv,String name){
		if(gv.isDefined(name)){
			return gv.getInt(name);
		}else{
			return 0;
		}
	}
	
	public static int mapInt(HashMap params, int NO){
		if(params.get(NO)!=null){
			// Map keys are the boxed int NO and values must be decimal strings; a non-numeric
			// value throws NumberFormatException.
			return Integer.valueOf((String)(params.get(NO)));
		}else{
			return 0;
		}
	}
	
	
	public static long getLongOrZero(GroupValue gv,String name){
		if(gv.isDefined(name)){
			return gv.getLong(name);
		}else{
			return 0;
		}
	}
	
	public static byte getByteOrZero(GroupValue gv,String name){
		if(gv.isDefined(name)){
			return (byte) gv.getInt(name);
		}else{
			return 0;
		}
	}
	
	public static byte[] getBytesPadded(GroupValue gv,String name, int length){
		// The result has exactly length bytes: longer input is cut and shorter input leaves
		// trailing zeros.
		byte[] bs = new byte[length];
		if(gv.isDefined(name)){
			byte[] src = gv.getBytes(name);
			System.arraycopy(src, 0, bs, 0, Math.min(length, src.length));
		}
		return bs;
	}
	
	public static byte[] mapBytes(HashMap params, int NO, int length){
		byte[] bs = new byte[length];
		if(params.get(NO)!=null){
			// Encodes with the platform default charset.
			byte[] src =  ((String)params.get(NO)).getBytes();
			System.arraycopy(src, 0, bs, 0, Math.min(length, src.length));
		}
		return bs;
	}
	
	
	public static byte[] getBytesOrEmpty(GroupValue gv,String name){
		if(!gv.isDefined(name)){
			// Returns the one shared zero-length array, so every absent field gives callers the
			// same instance.
			return EMPTY;
		}else{
			return gv.getBytes(name);
		}
	}
	
	public static void putPadded(ByteBuffer b,byte[] bytes, int maxlen){
		try {
			if(bytes==null) bytes = new byte[maxlen];
			if(bytes.length > maxlen){
				// The exception is checked but leaves undeclared through sneakyThrow, and nothing
				// has been written to b at that point.
				throw new Exception("最大length为"+maxlen);
			}
			int padlen = maxlen-bytes.length;
			b.put(bytes);
			if(padlen>0){
				b.put(new byte[padlen]);
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
		
	}
	
	
	public static void putField(ByteBuffer b,GroupValue gv, String name, int maxlen){
		try {
			byte[] bytes = getBytesOrEmpty(gv, name);
			if(bytes==null) bytes = new byte[maxlen];
			if(bytes.length > maxlen){
				throw new Exception(name+"length is out of bound, src.length = "+bytes.length+", bytes length ="+maxlen);
			}
			int padlen = maxlen-bytes.length;
			b.put(bytes);
			if(padlen>0){
				b.put(new byte[padlen]);
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static long getScaledLong(GroupValue fieldGroup,String tagName, BigDecimal scale) {
		if(fieldGroup.isDefined(tagName)){
			BigDecimal big = fieldGroup.getBigDecimal(tagName);
			// longValue drops the fraction: 12.345 with scale 100 gives 1234.500, returned as
			// 1234.
			return big.multiply(scale).longValue();
		}else{
			return 0;
		}
	}
	
	public static int getStepInt(Map stepMap ,Integer seq){
		try {
			String strNo =(String) stepMap.get(seq);
			// Missing, empty and non-integer entries all raise the same "StepMap no" message, so
			// callers cannot tell them apart by its text.
			if(strNo ==null || "".equals(strNo)){
				throw new Exception("StepMap no "+seq);
			}
			int intNo=0;
			try{
				intNo = Integer.valueOf((String)(stepMap.get(seq)));
			}catch(Exception e){
				throw new Exception("StepMap no "+seq);
			}
			return intNo;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// rethrows a checked exception without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
