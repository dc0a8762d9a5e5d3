/*
 * Encodes and decodes tag=value messages separated by \001 bytes, written after a 40-byte reserved
 * area of a pooled buffer. writeMessage adds the standard tags, the caller's fields and optional
 * raw bytes, puts the begin string and body length in front, and appends a checksum. parseLength
 * reads that prefix to learn a message's full size. decodeMessage checks the checksum and parses
 * into the shared fields map. Subclasses also fill that map before each write, so a decoded map
 * lasts only until the next clear.
 */
package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.utils.ByteUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 消息编解码
 * */
public class MessageCodec{
	protected String beginString;
	protected static final SimpleDateFormat timeFormat=new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
	protected static final SimpleDateFormat timeFormatMillis=new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS");
	protected String timestampPrecision="second";//时间戳精度:默认精度为秒,可选值millisecond,nanosecond
	protected String headerPrefix;
	protected int headerLength=0;
	protected String senderCompId=null;                //发送方商户代码
	protected String targetCompId=null;                //接受方商户代码
	protected String charsetName="UTF-8";
	protected StringBuffer tagBuffer=new StringBuffer(32);
	protected StringBuffer valueBuffer=new StringBuffer(256);
	/**
	 * Keys are Integer tags and values are Strings; insertion order decides the order in which
	 * writeMessage emits them.
	 */
	protected LinkedHashMap fields=new LinkedHashMap();
	
	public MessageCodec(String beginString)
	{
		setBeginString(beginString);
	}
	
	public void setBeginString(String beginString)
	{
		this.beginString=beginString;
		StringBuffer sb=new StringBuffer(32);
		sb.append(beginString);
		sb.append('\001');
		sb.append("9=");
		headerPrefix=sb.toString();
		headerLength=headerPrefix.length();
	}
	
	public void setTimestampPrecision(String timestampPrecision)
	{
		this.timestampPrecision=timestampPrecision;
	}
	
	public int getHeaderSize(PooledMessage message)
	{
		return headerLength+12;
	}
	
	/**
	 * Reads from offset 40 and puts the caller's position back afterwards. It checks the prefix,
	 * then reads length digits up to \001; eight or more digits throw. It returns the byte count
	 * from offset 40 through the checksum. Example: headerLength 13 and "9=128\001" give
	 * 128+13+4+7 = 152.
	 */
	public int parseLength(PooledMessage message)throws IOException
	{
		StringBuffer sb=new StringBuffer(32);
		
		ByteBuffer buffer=message.getBuffer();
		int readSize=buffer.position();
		buffer.position(40);
		if(!ByteUtils.readString(buffer,headerLength).equals(headerPrefix)) throw new IOException("STEP head error(-1)");
		char ch;
		int lenSize=0;//长度表示字节数
		while(lenSize<8){
			ch=(char)buffer.get();
			if(ch=='\001'){
				break;
			}
			else{
				sb.append(ch);
				lenSize++;
			}
		}
		if(lenSize>=8){
			throw new IOException("STEP length error(-2)");
		}
		
		// lenSize+1 covers the digits and their \001; 7 is the "10=NNN\001" trailer.
		int length=Integer.parseInt(sb.toString())+headerLength+(lenSize+1)+7;
		if(length<0 || length>buffer.capacity()){
			throw new IOException("STEP Protocol Length error:"+length);
		}
		buffer.position(readSize);
		return length;
	}
	
	/**
	 * Every encode and decode in this class skips these first 40 bytes of the buffer.
	 */
	public int getHeaderLength()
	{
		return 40;
	}
	
	/**
	 * Tags 35, 49, 56, 34 and 52 come first, then the map entries, whose values must be Strings.
	 * With rawData, tag 95 gives its length, and the bytes follow "96=" directly in the buffer
	 * with one \001 byte after them.
	 */
	public void writeMessage(PooledMessage message,String msgType,int msgSeqNum,HashMap fields,byte[] rawData)
	{
		StringBuffer body=new StringBuffer(1024);
		StringBuffer header=new StringBuffer(32);
		
		//add message type
		body.append(35);
		body.append('=');
		body.append(msgType);
		body.append('\001');
		
		//add sender comp id
		body.append(49);
		body.append('=');
		body.append(senderCompId);
		body.append('\001');
		
		//add target comp id
		body.append(56);
		body.append('=');
		body.append(targetCompId);
		body.append('\001');
		
		//add sequence number
		body.append(34);
		body.append('=');
		body.append(msgSeqNum);
		body.append('\001');
		
		//add sending time
		Date date=new Date();
		body.append(52);
		body.append('=');
		// The two formats are shared by every session, so they are used under one lock.
		synchronized(timeFormat){
			if(timestampPrecision!=null&&timestampPrecision.equalsIgnoreCase("millisecond")){
				body.append(timeFormatMillis.format(date));
			}
			else if(timestampPrecision!=null&&timestampPrecision.equalsIgnoreCase("nanosecond")){
				body.append(timeFormatMillis.format(date));
				body.append("000000");
			}
			else{
				body.append(timeFormat.format(date));
			}
		}
		body.append('\001');
		
		//add the other fields
		Map.Entry entry;
		for(Iterator i=fields.entrySet().iterator();i.hasNext();){
			entry=(Map.Entry)i.next();
			body.append(entry.getKey());
			body.append('=');
			body.append((String)entry.getValue());
			body.append('\001');
		}
		
		//add raw data
		if(rawData!=null){
			body.append(String.valueOf(95));
			body.append('=');
			body.append(rawData.length);
			body.append('\001');
			body.append(String.valueOf(96));
			body.append('=');
		}
		
		//fill header
		header.append(beginString);
		header.append('\001');
		// Example: 80 encoded body bytes plus 20 raw bytes and their \001 give 101.
		int bodyLength=body.toString().getBytes(Charset.forName(charsetName)).length+(rawData==null?0:rawData.length+1);
		header.append(9);
		header.append('=');
		header.append(bodyLength);
		header.append('\001');
		
		body.insert(0,header);

		ByteBuffer buffer=message.getBuffer();
		buffer.position(getHeaderLength());
		buffer.put(body.toString().getBytes(Charset.forName(charsetName)));
		if(rawData!=null){
			buffer.put(rawData);
			buffer.put((byte)1);
		}
		// The checksum covers the written message but not the reserved 40 bytes.
		buffer.flip();
		buffer.position(getHeaderLength());
		String checksum=computeChecksum(buffer);
		buffer.position(buffer.limit());
		// The limit grows by 7 for the "10=NNN\001" trailer. The last flip leaves position 0, so
		// the result includes the reserved area.
		buffer.limit(buffer.limit()+7);
		buffer.put(checksum.getBytes(Charset.forName(charsetName)));
		buffer.flip();
	}
	
	/**
	 * Sums signed bytes from position to limit, consuming them, then reduces modulo 256 into
	 * 0..255 and pads to three digits. A sum of -5 gives 251 ("10=251\001"), and a sum of 7 gives
	 * "10=007\001".
	 */
	public String computeChecksum(ByteBuffer buffer)
	{
		StringBuffer checksum=new StringBuffer(32);
		checksum.append("10=");
		int sum=0;
		for(int i=buffer.position();i<buffer.limit();i++){
			sum+=buffer.get();
		}
		sum=sum%256;
		if(sum<0) sum+=256;
		if(sum<10){
			checksum.append("00");
			checksum.append(sum);
		}
		else if(sum<100){
			checksum.append("0");
			checksum.append(sum);
		}
		else{
			checksum.append(sum);
		}
		checksum.append('\001');
		return checksum.toString();
	}
	
	/**
	 * Returns null on a non-numeric tag, a bad raw length, a missing tag 10 or a checksum
	 * mismatch. Each byte becomes one char, so values are not decoded through charsetName.
	 */
	public HashMap decodeMessage(PooledMessage message)
	{
		fields.clear();
		
		ByteBuffer buffer=message.getBuffer();
		
		buffer.position(getHeaderLength());
		int sum=0;
		// Sums from offset 40 up to the 7 trailer bytes, the same range writeMessage summed.
		while(buffer.position()<buffer.limit()-7){
			sum+=(int)buffer.get();
		}
		sum=sum%256;
		if(sum<0) sum+=256;
		
		int state=0,i=getHeaderLength(),fid=0,valueOffset=0;
		char tempChar;
		tagBuffer.setLength(0);
		valueBuffer.setLength(0);
		buffer.position(getHeaderLength());

		while(i<buffer.limit()){
			tempChar=(char)buffer.get();
			if(state==0){
				if(tempChar=='='){
					state=1;
					try{
						fid=Integer.parseInt(tagBuffer.toString());
					}catch(NumberFormatException e){
						return null;
					}
					tagBuffer.setLength(0);
					// Tag 96 stores the absolute offset of the raw bytes, not their content, and
					// skips them if tag 95 came first. Example: '=' at 100 with length 20 gives
					// offset 101, i 120 and position 121; the closing \001 there then stores the
					// offset.
					if(fid==96){
						valueOffset=i+1;
						valueBuffer.setLength(0);
						valueBuffer.append(valueOffset);
						if(fields.containsKey(95)){
							int rawLength;
							try{
								rawLength=Integer.parseInt((String)fields.get(95));
							}catch(NumberFormatException e){
								return null;
							}
							if(rawLength<0 || rawLength>buffer.limit()-valueOffset){
								return null;
							}
							i+=rawLength;
							buffer.position(i+1);
						}
					}
				}
				else{
					tagBuffer.append(tempChar);
				}
			}
			else{
				if(tempChar=='\001'){
					fields.put(fid,valueBuffer.toString());
					valueBuffer.setLength(0);
					state=0;
				}
				else{
					valueBuffer.append(tempChar);
				}
			}
			i++;
		}
		if(!fields.containsKey(10)){
			return null;
		}
		try{
			if(sum!=Integer.parseInt((String)fields.get(10))){
				return null;
			}
		}catch(NumberFormatException e){
			return null;
		}
		return fields;
	}
}
