/*
 * Reads fixed-position fields and frame headers from the ByteBuffer behind a PooledMessage without
 * moving the caller's read position. Each reader saves the position, jumps to the absolute offset
 * bpos+idxInFrame (frame start plus field offset), reads using the buffer's current byte order,
 * and then puts the saved position back. Calls can therefore be mixed with sequential reads in any
 * order.
 */
package com.rennetra.lddsidc.utils;

import java.nio.ByteBuffer;

import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.sequence.PooledMessage;

public class BufferReads {
	public static short readShortAt(PooledMessage msg,int bpos,int idxInFrame){
		ByteBuffer buf = msg.getBuffer();
		int pos = buf.position();
		buf.position(bpos+idxInFrame);
		short s =  buf.getShort();
		buf.position(pos);
		return s;
	}
	
	public static int readIntAt(PooledMessage msg,int bpos,int idxInFrame){
		ByteBuffer buf = msg.getBuffer();
		int pos = buf.position();
		buf.position(bpos+idxInFrame);
		int i = buf.getInt();
		buf.position(pos);
		return i;
	}
	
	public static long readLongAt(PooledMessage msg,int bpos,int idxInFrame){
		ByteBuffer buf = msg.getBuffer();
		int pos = buf.position();
		buf.position(bpos+idxInFrame);
		long i = buf.getLong();
		buf.position(pos);
		return i;
	}
	
	/**
	 * 
	 * @param msg
	 * @param bpos
	 * @param len trim空格
	 * @param idxInFrame
	 * @return
	 */
	public static String readStringAt(PooledMessage msg,int bpos,int len,int idxInFrame){
		ByteBuffer buf = msg.getBuffer();
		int pos = buf.position();
		buf.position(bpos+idxInFrame);
		String s =  ByteUtils.readString(buf, len);
		buf.position(pos);
		return s;
	}
	
	public static boolean matchesHeader(PooledMessage msg,FrameHeader header){
		ByteBuffer buf = msg.getBuffer();
		//header 最小40字节 limit不够跳出
		if(buf.limit()<40) return false;
		int pos = buf.position();
		if(header.readFrom(buf)){
			buf.position(pos);
			return true;
		}else{
			return false;
		}
	}

	public static  boolean matchesHeader( ByteBuffer buf,FrameHeader header){
		if(buf.limit()<40) return false;
		int pos = buf.position();
		if(header.readFrom(buf)){
			buf.position(pos);
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Rewinding after writeTo leaves the position at the header start, so the next read or write
	 * begins at the header rather than after it.
	 */
	public static void writeHeader(PooledMessage msg,FrameHeader header){
		ByteBuffer buf = msg.getBuffer();
		int pos = buf.position();
		header.writeTo(buf);
		buf.position(pos);
	}
}
