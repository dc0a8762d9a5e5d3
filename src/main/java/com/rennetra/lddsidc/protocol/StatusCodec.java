/*
 * Handles UTF-8 status traffic, converting between tag=value messages and binary frames with a
 * 40-byte header. processMessage decodes an incoming message, dispatches on tag 35, and fills the
 * reply either through LddsCodec or with a frame built from the raw tags. The send and forward
 * methods go the other way, turning frames and commands into messages with sequence number 0.
 * Sender and target ids start at fixed values and are updated from a peer's logon or command.
 */
package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.bitset.CategorySet;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.CompressionUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.ByteBuffer;

/**
 * 行情状态编解码
 * */
public class StatusCodec extends MessageCodec implements Protocol{

	public StatusCodec(String beginString)
	{
		super(beginString);		
		senderCompId="VDE";
		targetCompId="VSS";
		charsetName="UTF-8";
	}
	
	/**
	 * The category list goes into tag 10142 only when non-empty. Sequence number 0 is used here,
	 * as in every message this class sends.
	 */
	public void sendLogon(PooledMessage message,CategorySet categories)
	{
        fields.clear();
        
        fields.put(347,charsetName);
        if(categories!=null && !categories.isEmpty()) fields.put(10142,categories.toString());
        fields.put(98,"0");
        fields.put(108,"0");
        
        writeMessage(message,"A",0,fields,null);
	}
	
	public void sendCommand(PooledMessage message,int commandNumber,int category,int status,int sourceId,int dataNumber)
	{
        fields.clear();
        fields.put(10075,String.valueOf(commandNumber));
        fields.put(10142,String.valueOf(category));
        fields.put(10077,String.valueOf(status));
        fields.put(10073,String.valueOf(sourceId));
        fields.put(10074,String.valueOf(dataNumber));
        writeMessage(message,"UA1201",0,fields,null);
	}
	
	public void writeHeartbeat(PooledMessage message)
	{
        fields.clear();
        writeMessage(message,"UA1202",0,fields,null);
	}
	
	public void sendLogout(PooledMessage message,String text)
	{
        fields.clear();
        fields.put(58,text);
        writeMessage(message,"5",0,fields,null);
	}
	
	/**
	 * Returns false when request and reply are both released and nothing is to be sent, and true
	 * when the reply holds an answer. The request is released on every path. A failed decode or
	 * checksum returns false. A message lacking tag 8, 9 or 35 still returns true, with a text
	 * message in the reply.
	 */
	public boolean processMessage(PooledMessage request,PooledMessage reply,LddsCodec ldds,CategorySet defaultCategories,byte[] streams)
	{
		if(decodeMessage(request)==null){
			request.release();
			reply.release();
			LogQ.info("decode step message error or bad checksum");
			return false;
		}	
		
		if(!fields.containsKey(8) || !fields.containsKey(9) || !fields.containsKey(35) || fields==null ){
			request.release();
			ldds.writeTextMessage(reply,"wrong data format or bad checksum");
			LogQ.info("wrong data format or bad checksum");
			return true;
		}
		
		String msgType=(String)fields.get(35);
		if(msgType.equals("5")){//close               
			request.release();
			reply.release();
			LogQ.info("receive close message:5");
			return false;
		}
		else if(msgType.equals("UA1202")){//heartbeat
			request.release();
			ldds.writeHeartbeat(reply);
			return true;
		}
		else if(msgType.equals("A")){//logon

			request.release();
			CategorySet categories=defaultCategories;
			// The logon's 10142 list is split on commas; without it, defaultCategories is used.
			if(fields.containsKey(10142)) categories=new CategorySet((String)fields.get(10142),",");
			
			// The peer's sender (49) becomes this side's target, and the peer's target (56)
			// becomes this side's sender, for all later messages.
			if(fields.containsKey(49) && !targetCompId.equals(fields.get(49))){//修改目标地址
				targetCompId=(String)fields.get(49);
			}
			if(fields.containsKey(56) && !senderCompId.equals(fields.get(56))){//修改源地址
				senderCompId=(String)fields.get(56);
			}
			ldds.writeLongsPacket(reply,null,categories,streams);
			LogQ.info("reveived logon message:A");
			return true;
		}
		else if(msgType.equals("UA1201")){
			request.release();
			
			if(fields.containsKey(49) && !targetCompId.equals(fields.get(49))){//修改目标地址
				targetCompId=(String)fields.get(49);
			}
			if(fields.containsKey(56) && !senderCompId.equals(fields.get(56))){//修改源地址
				senderCompId=(String)fields.get(56);
			}
			
			// Each missing numeric tag defaults to 0 before being passed on.
			int category=0;
			if(fields.containsKey(10142)){
				category=Integer.parseInt((String)fields.get(10142));
			}
			int commandNumber=0;
			if(fields.containsKey(10075)){
				commandNumber=Integer.parseInt((String)fields.get(10075));
			}
			int status=0;
			if(fields.containsKey(10077)){
				status=Integer.parseInt((String)fields.get(10077));
			}
			int sourceId=0;
			if(fields.containsKey(10073)){
				sourceId=Integer.parseInt((String)fields.get(10073));
			}
			int dataNumber=0;
			if(fields.containsKey(10074)){
				dataNumber=Integer.parseInt((String)fields.get(10074));
			}
			ldds.writeIntsPacket(reply,category,commandNumber,status,sourceId,dataNumber,streams);
			return true;
		}
		else{
			// Any other type becomes a binary frame only when it carries a sequence (10072) and
			// raw data. The frame type is the digits after the first two characters, so "UA1234"
			// gives 1234. The frame length is 40 plus the raw length, with no record header.
			if(fields.containsKey(10072) && fields.containsKey(95) && fields.containsKey(96)){				
				ByteBuffer src=request.getBuffer();
				int rawLength=Integer.parseInt((String)fields.get(95));
				int rawOffset=fields.containsKey(96)?Integer.parseInt((String)fields.get(96)):-1;
				if(rawLength<0 || rawOffset<0 || rawOffset>src.limit() || rawLength>src.limit()-rawOffset){
					request.release();
					reply.release();
					LogQ.info("reveived unknown message:"+msgType);
					return false;
				}
				
				ByteBuffer buffer=reply.getBuffer();
				buffer.position(0);
				
				FrameHeader packet=new FrameHeader();
				packet.initHeader(Integer.parseInt(((String)fields.get(35)).substring(2)));
				if(fields.containsKey(10142)) packet.setCategory(Integer.parseInt((String)fields.get(10142)));
				packet.setSequence(Integer.parseInt((String)fields.get(10072)));
				packet.setTimestamp(TimeUtils.millisOfDay(System.currentTimeMillis()));
				// Source id 50 is optional, matching forwardMessage, which leaves it out when it
				// is zero.
				if(fields.containsKey(50)) packet.setSourceId(Integer.parseInt((String)fields.get(50)));
				packet.setLength(40+Integer.parseInt((String)fields.get(95)));
				packet.writeTo(buffer);

				byte[] rawData=new byte[Integer.parseInt((String)fields.get(95))];		
				src.position(rawOffset);
				src.get(rawData);
				
				buffer.put(rawData);
				buffer.flip();
				
				request.release();
				return true;
			}
			else{
				request.release();
				reply.release();
				LogQ.info("reveived unknown message:"+msgType);
				return false;
			}
		}
	}

	/**
	 * Reads the same 24-byte reason at offset 40 as the realtime codec and releases the request
	 * before writing the logout.
	 */
	public PooledMessage replyLogout(PooledMessage request,PooledMessage reply,LddsCodec ldds,FrameHeader retransmitPacket)
	{
		ByteBuffer buffer=request.getBuffer();
		buffer.position(40);
		String errorMessage=ByteUtils.readString(buffer,24);
		request.release();
		sendLogout(reply,errorMessage);
		return reply;
	}
		
	/**
	 * Text goes into tag 58 only when non-null; replyStatus passes null when canCompress is 1.
	 */
	public void sendStatus(PooledMessage message,int commandNumber,int category,int status,int sourceId,int dataNumber,int canCompress,String text)
	{
        fields.clear();
        fields.put(10075,String.valueOf(commandNumber));
        fields.put(10142,String.valueOf(category));
        fields.put(10077,String.valueOf(status));
        fields.put(10073,String.valueOf(sourceId));
        fields.put(10074,String.valueOf(dataNumber));
        fields.put(10076,String.valueOf(canCompress));
        if(text!=null) fields.put(58,text);
        writeMessage(message,"UA1201",0,fields,null);
	}
	
	/**
	 * From offset 40 the request holds command number, status, source id, data number and
	 * canCompress as 4-byte ints. 24 bytes of text follow only when canCompress is not 1. The
	 * category comes from the frame header instead.
	 */
	public PooledMessage replyStatus(PooledMessage request,PooledMessage reply,LddsCodec ldds,FrameHeader packet)
	{
		ByteBuffer buffer=request.getBuffer();
		buffer.position(40);
		int commandNumber=buffer.getInt();
		int category=packet.getCategory();
		int status=buffer.getInt();
		int sourceId=buffer.getInt();
		int dataNumber=buffer.getInt();
		int canCompress=buffer.getInt();
		String errorMessage=null;
		if(canCompress!=1) errorMessage=ByteUtils.readString(buffer,24);
		request.release();
		sendStatus(reply,commandNumber,category,status,sourceId,dataNumber,canCompress,errorMessage);
		return reply;
	}
	
	/**
	 * Sends the frame's payload (its length minus the 40-byte header) as raw data under "UA" plus
	 * the frame's type, with category, sequence and an optional source as tags. A compressed
	 * payload goes through CompressionUtils.process, and the original bytes are sent if that
	 * returns null.
	 */
	public PooledMessage forwardMessage(PooledMessage request,PooledMessage reply,LddsCodec ldds,FrameHeader packet)
	{
		ByteBuffer buffer=request.getBuffer();
		byte[] rawData=new byte[packet.getLength()-40];		
		buffer.position(40);
		buffer.get(rawData);
			
		fields.clear();
        fields.put(10142,String.valueOf(packet.getCategory()));
        fields.put(10072,String.valueOf(packet.getSequence()));
        if(packet.getSourceId()!=0) fields.put(50,String.valueOf(packet.getSourceId()));
        request.release();
        if(packet.isCompressed()==false){
        	writeMessage(reply,"UA"+packet.getMsgType(),0,fields,rawData);
        }
        else{
        	byte[] data=CompressionUtils.process(rawData);
        	if(data==null) data=rawData;
        	writeMessage(reply,"UA"+packet.getMsgType(),0,fields,data);
        }
        return reply;
	}
	
	public PooledMessage forwardDecodedMessage(PooledMessage request,PooledMessage reply,LddsCodec ldds,FrameHeader packet)
	{
		ByteBuffer buffer=request.getBuffer();
		// A compressed frame is rewritten in place in the request buffer: the header gets the new
		// length with the compressed flag cleared, and the processed payload is written after it.
		// The capacity must hold 40 plus the processed length.
		if(packet.isCompressed()){
			buffer.position(40);
			byte[] rawData=new byte[packet.getLength()-buffer.position()];		
			buffer.get(rawData);
			
			byte[] data=CompressionUtils.process(rawData);
			if(data==null) data=rawData;
			
			// The limit is raised to capacity because the processed data may be longer than the
			// received frame.
			buffer.limit(buffer.capacity());
			buffer.position(0);
			packet.readFrom(buffer);
			packet.setLength(40+data.length);
			packet.setCompressed(false);
			packet.writeTo(buffer);
			
			buffer.position(40);
			buffer.put(data);
			buffer.flip();
		}
		
		buffer.position(40);
		fields.clear();
        fields.put(10142,String.valueOf(packet.getCategory()));
        fields.put(10072,String.valueOf(packet.getSequence()));
        if(packet.getSourceId()!=0) fields.put(50,String.valueOf(packet.getSourceId()));
        // From offset 40 this reads two ints, two 64-byte strings, four ints and one skipped int,
        // 156 bytes in all. Raw data therefore starts at offset 196, so a frame length of 300
        // leaves 104 raw bytes.
        fields.put(10178,String.valueOf(buffer.getInt()));
        fields.put(1472,String.valueOf(buffer.getInt()));
        fields.put(16001,ByteUtils.readString(buffer,64));
        fields.put(1474,ByteUtils.readString(buffer,64));
        fields.put(61,String.valueOf(buffer.getInt()));
        fields.put(16003,String.valueOf(buffer.getInt()));
        fields.put(16005,String.valueOf(buffer.getInt()));
        fields.put(10097,String.valueOf(buffer.getInt()));
        buffer.getInt();//跳过一个未使用的整数
        
        byte[] rawData=new byte[packet.getLength()-buffer.position()];		
		buffer.get(rawData);		
		request.release();	
    	writeMessage(reply,"UA"+packet.getMsgType(),0,fields,rawData);
        return reply;
	}
}
