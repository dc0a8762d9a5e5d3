/*
 * Handles GBK realtime traffic. It builds logon, logon-reset, heartbeat and logout messages
 * through writeMessage, and converts between binary records and tag=value messages. A binary
 * record is an 8-byte message type, a 4-byte channel number, a 4-byte data length and the data.
 * Toward text, the channel becomes tag 10201 and the data becomes the raw 95/96 fields. Toward
 * binary, a FrameHeader is written first. Each parse method releases the request, and on failure
 * also releases the reply or any replies it built.
 */
package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * 实时数据编解码
 * */
public class RealtimeCodec extends MessageCodec implements Protocol{

	public RealtimeCodec(String beginString,String senderCompId)
	{
		super(beginString);		
		this.senderCompId=senderCompId;
		charsetName="GBK";
	}
	
	/**
	 * The username also becomes targetCompId for this and every later message. The logon is
	 * written with sequence number 1.
	 */
	public void sendLogon(PooledMessage message,String username,String password,int heartbeatInterval,String defaultApplVerId,String defaultApplExtId,String defaultCstmApplVerId)
	{
        fields.clear();
        targetCompId=username;
        
        fields.put(98,String.valueOf(0));
        fields.put(108,String.valueOf(heartbeatInterval));
        fields.put(553,username);
        fields.put(554,password);
        fields.put(1137,defaultApplVerId);
        fields.put(1407,defaultApplExtId);
        fields.put(1408,defaultCstmApplVerId);
        
        writeMessage(message,"A",1,fields,null);
	}

	/**
	 * Replaces both comp ids for all later messages; the logon itself is written with sequence
	 * number 1.
	 */
	public void sendLogonReset(PooledMessage message,String senderCompId,String targetCompId,int msgSeqNum,int heartbeatInterval,String defaultApplVerId)
	{
		this.senderCompId=senderCompId;
		this.targetCompId=targetCompId;
        fields.clear();
        
        fields.put(98,String.valueOf(0));
        fields.put(108,String.valueOf(heartbeatInterval));
        fields.put(789,String.valueOf(2));//重置message sequence
        fields.put(1137,defaultApplVerId);
        
        writeMessage(message,"A",1,fields,null);
	}
	
	public void sendHeartbeat(PooledMessage message,int msgSeqNum)
	{
        fields.clear();
        writeMessage(message,"0",msgSeqNum,fields,null);
	}
	
	public void sendLogout(PooledMessage message,int msgSeqNum,String text)
	{
        fields.clear();
        fields.put(58,text);
        writeMessage(message,"5",msgSeqNum,fields,null);
	}
	
	/**
	 * Takes 24 bytes of text at offset 40 of the request as the logout reason. The request is
	 * released before the reply is written and returned.
	 */
	public PooledMessage replyLogout(PooledMessage request,PooledMessage reply,int msgSeqNum)
	{
		ByteBuffer buffer=request.getBuffer();
		buffer.position(40);
		String errorMessage=ByteUtils.readString(buffer,24);
		request.release();
		sendLogout(reply,msgSeqNum,errorMessage);
		return reply;
	}
	
	/**
	 * The decoded hex bytes are written from offset 0, with no reserved 40-byte area; the reply
	 * buffer must be large enough to hold them.
	 */
	public boolean writeRawMessage(PooledMessage reply,String rawMessage)
	{
		byte[] bytes=ByteUtils.fromHexString(rawMessage);
		ByteBuffer buffer=reply.getBuffer();
		buffer.position(0);
		buffer.put(bytes);
		buffer.flip();
		return true;
	}
	
	
	/**
	 * Reads one binary record from offset 40 and re-encodes it with channel tag 10201 and the data
	 * as raw bytes. If fewer than 16 bytes are left for the record header, or fewer remain than
	 * the declared length, both messages are released and false is returned.
	 */
	public boolean parseRebuildMessage(PooledMessage request,PooledMessage reply,int msgSeqNum)
	{
		ByteBuffer buffer=request.getBuffer();
		buffer.position(getHeaderLength());
		if(buffer.limit()-buffer.position()<16){
			LogQ.info("reveived unknown ldds rebuild message:1");
			request.release();
			reply.release();
			return false;
		}
		
		String msgType=ByteUtils.readString(buffer,8);
		int channelNo=buffer.getInt();
		int dataLength=buffer.getInt();
		if(buffer.limit()-buffer.position()<dataLength){
			LogQ.info("reveived unknown ldds rebuild message, msgType:"+msgType+" channelNo:"+channelNo+" dataLength:"+dataLength);
			request.release();
			reply.release();
			return false;
		}
		byte[] data=new byte[dataLength];
		buffer.get(data);
		
		fields.clear();
		fields.put(10201,String.valueOf(channelNo));
		super.writeMessage(reply,msgType,msgSeqNum,fields,data);
		LogQ.info("reveived ldds rebuild message:"+fields.toString());
		request.release();
		return true;
	}
	
	/**
	 * Relies on fields already filled by decodeMessage on this codec. There, tag 96 holds the raw
	 * data's offset in the request, which is bounds-checked before copying. The reply gets a
	 * FrameHeader at offset 0, then the 16-byte record header, then the raw bytes, so 100 raw
	 * bytes give a length of 156.
	 */
	public boolean parseRealtimeMessage(PooledMessage request,PooledMessage reply,int category,int messageType,int sourceId)
	{
		if(!fields.containsKey(34) || !fields.containsKey(35) || !fields.containsKey(10201) || !fields.containsKey(95) || !fields.containsKey(96)){
			request.release();
			reply.release();
			LogQ.info("reveived unknown realtime message:"+fields.toString());
			return false;
		}
		
		ByteBuffer src=request.getBuffer();
		int rawLength=Integer.parseInt((String)fields.get(95));
		int rawOffset=fields.containsKey(96)?Integer.parseInt((String)fields.get(96)):-1;
		if(rawLength<0 || rawOffset<0 || rawOffset>src.limit() || rawLength>src.limit()-rawOffset){
			request.release();
			reply.release();
			LogQ.info("reveived unknown realtime message:"+fields.toString());
			return false;
		}
		
		ByteBuffer buffer=reply.getBuffer();
		buffer.position(0);
		FrameHeader packet=new FrameHeader();
		// UA002 maps to frame type 1201 with flags 2; every other type uses messageType.
		if(((String)fields.get(35)).equals("UA002")){
			packet.initHeader(1201);
			packet.setFlags(2);
		}
		else{
			packet.initHeader(messageType);
		}
		packet.setCategory(category);
		packet.setSequence(Integer.parseInt((String)fields.get(34)));
		packet.setTimestamp(TimeUtils.millisOfDay(System.currentTimeMillis()));
		packet.setSourceId(sourceId);
		packet.setLength(40+Integer.parseInt((String)fields.get(95))+16);
		packet.writeTo(buffer);

		//写入整条消息
		byte[] rawData=new byte[Integer.parseInt((String)fields.get(95))];		
		src.position(rawOffset);
		src.get(rawData);
		
		ByteUtils.putString(buffer,(String)fields.get(35),8);
		buffer.putInt(Integer.valueOf((String)fields.get(10201)));
		buffer.putInt(Integer.valueOf((String)fields.get(95)));
		buffer.put(rawData);
		buffer.flip();
		
		request.release();
		return true;
	}
	
	/**
	 * Splits a request holding back-to-back records into one pooled reply per record, numbered
	 * from msgSeqNum upward. It returns null on a truncated record, with the request and every
	 * built reply released. It also returns null when no bytes follow offset 40.
	 */
	public List parseRealtimeMessages(PooledMessage request,MessagePool messagePool,int msgSeqNum)
	{
		List replies=null;
		PooledMessage reply;
		ByteBuffer buffer=request.getBuffer();
		buffer.position(getHeaderLength());

		while(buffer.limit()>buffer.position()){
			if(buffer.limit()-buffer.position()<16){
				LogQ.info("reveived unknown realtime message:1");
				request.release();
				releaseAll(replies);
				return null;
			}
			
			String msgType=ByteUtils.readString(buffer,8);
			int channelNo=buffer.getInt();
			int dataLength=buffer.getInt();
			if(buffer.limit()-buffer.position()<dataLength){
				LogQ.info("reveived unknown realtime message, msgType:"+msgType+" channelNo:"+channelNo+" dataLength:"+dataLength);
				request.release();
				releaseAll(replies);
				return null;
			}
			byte[] data=new byte[dataLength];
			buffer.get(data);

			reply=messagePool.acquire();
			fields.clear();
			fields.put(10201,String.valueOf(channelNo));
			// fields is cleared for each record because writeMessage is handed this shared map.
			super.writeMessage(reply,msgType,msgSeqNum++,fields,data);
			if(replies==null) replies=new LinkedList();
			replies.add(reply);
		}	
		request.release();
		return replies;
	}
	
	/**
	 * A null list means no reply was built yet.
	 */
	private static void releaseAll(List replies)
	{
		if(replies==null) return;
		for(Object o:replies) ((PooledMessage)o).release();
	}
}
