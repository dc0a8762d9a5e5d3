/*
 * Byte-level helpers for fixed-width UTF-8 text fields, hex conversion, single-byte checksums,
 * repeating-key XOR and bit tests, working on ByteBuffer positions or byte arrays.
 */
package com.rennetra.lddsidc.utils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class ByteUtils {
	public static final Charset UTF8 = Charset.forName("UTF-8");
	
	public static void putString(ByteBuffer buffer, String str, int size){
		byte[] src = str.getBytes(UTF8);
		int actlen = src.length>size?size:src.length;
		buffer.put(src,0,actlen);
		// Pads with spaces only when the encoded text is shorter than size, so exactly size bytes
		// are written either way; 3 bytes with size 5 gets two trailing spaces.
		for(int i=0;i<size-src.length;i++){
			buffer.put((byte)' ');
		}
	}
	
	public static String readString(ByteBuffer buffer,int len){
		byte[] b = new byte[len];
		buffer.get(b);
		// trim strips the space padding that putString adds.
		return new String(b,UTF8).trim();
	}
	
	public static final String toHexString(byte[] bs){
		StringBuffer sb = new StringBuffer(bs.length);
		for(int i=0;i<bs.length;i++){
			// Masking to 0..255 keeps negative bytes from printing as ffffffxx; 0x0A yields "a",
			// which gets a leading 0 and becomes "0A".
			String hex = Integer.toHexString(0xFF&bs[i]);
			if(hex.length() < 2) sb.append(0);
			sb.append(hex.toUpperCase());
		}
		return sb.toString();
	}
	
	public static byte[] fromHexString(final String str){
		int bytelen = str.length()/2;
		byte[] bs = new byte[bytelen];
		char[] chars = str.toCharArray();
		for(int i=0;i<bytelen;++i){
			bs[i] = (byte) ((hexValue(chars[i*2])<<4) | (hexValue(chars[i*2+1])));
		}
		return bs;
	}
	
	private static int hexValue(char c){
		return (byte) "0123456789ABCDEF".indexOf(Character.toUpperCase(c));
	}
	
	

	
	
	public static int checksum(ByteBuffer buffer,int startPos){
		byte sum = 0;
		for(int i=startPos;i<buffer.position();i++){
			sum += buffer.get(i);
		}
		// The sum is kept in a signed byte so it wraps mod 256, then the negative range is mapped
		// back up: bytes 0x80 and 0x01 sum to -127, returned as 129.
		if(sum>=0){
			return (int) sum;
		}
		return 256+sum;
	}
	
	public static int checksumRange(ByteBuffer buffer,int startPos,int endPos){
		byte sum = 0;
		int curpos = buffer.position();
		for(int i=startPos;i<endPos;i++){
			sum += buffer.get(i);
		}
		buffer.position(curpos);
		if(sum>=0){
			return (int) sum;
		}
		return 256+sum;
	}
	
	
	/**
	 *  密钥小于input，则重复
	 * @param input   输入数据（加密或解密数据）
	 * @param xorKey    密钥
	 * @return
	 */
	public static byte[] xorWithKey(byte[] input,byte[] xorKey)
	{
		if (xorKey == null)
		{
			return null;
		}
	    int keyIndex = 0;
	    for (int i = 0; i < input.length; i++)
	    {
	        // keyIndex resets at every multiple of the key length, so a 3-byte key is applied as
	        // k0 k1 k2 k0 k1 k2; the input array is changed in place and returned.
	        if (i >= xorKey.length) //密钥小于input，则重复
	        {
	           if((i % xorKey.length) == 0){
	        	   keyIndex =0;
	           }
	        }
	        input[i] ^= xorKey[keyIndex++]; //异或
	    }
	    return input;
	}
	
	
	/**
	 * 返回某一位是否置位，仅支持32位以内的
	 * @param pos 0-31
	 * @param value 值
	 * @return 0/1
	 */
	public static int bitAt(int value, int pos){
		return value>>pos & 0x01;
	}
	
}
