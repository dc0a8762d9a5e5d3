/*
 * Runs the server end of a FIXT session on an accepted socket, and joins two message streams
 * through a shared seqNum. processIncoming handles what the peer sends: logon, logout, reject,
 * heartbeat and UA002 rebuild requests. handleIncoming takes internal messages that carry a
 * 40-byte header, inflates compressed bodies and converts them into outgoing FIX messages. Each
 * outgoing message advances seqNum, whether it is a logon reply, a notice, a converted message or
 * a heartbeat. onTimeout keeps the link alive with heartbeats.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.protocol.LddsMessageCodec;
import com.rennetra.lddsidc.protocol.MessageHeader;
import com.rennetra.lddsidc.transport.ChannelFactory;
import com.rennetra.lddsidc.utils.CompressUtils;
import com.rennetra.lddsidc.utils.PositionalReader;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FixtServerSession extends SocketConnection{
	private LddsMessageCodec fixCodec;
	/**
	 * This holds the 40-byte header of each internal message that handleIncoming reads.
	 */
	private MessageHeader parser2=new MessageHeader();
	private int category=24;
	private int heartbeatInterval = 0;
	private String username;

	private int seqNum=0;
	private String defaultApplVerId;

	public FixtServerSession(Selector selector,MessagePool pool,SessionListener listener,SocketChannel channel) {
		super(selector, pool,listener,channel);
		this.fixCodec=new LddsMessageCodec("8=FIXT.1.1","VSS");
		parser=fixCodec;
		if(channel!=null) {
			acceptChannel(channel);
		}
	}

	@Override
	protected PooledMessage processIncoming(PooledMessage msg) {
		HashMap<Integer, Object> settings=fixCodec.decode(msg);
		if(settings==null) {
			close();
			msg.release();
			LogQ.info("decode sjsstep message error");
			return null;
		}
		if(settings.containsKey(35)) {
			String type=(String)settings.get(35);
			if(type.equals("5")) {
				msg.release();
				close();
				LogQ.info("recv logout:"+settings);
				return null;
			}else if(type.equals("3")){
				msg.release();
				close();
				LogQ.info("recv Reject"+settings);
				return null;
			}else if(type.equals("A")) {
				if(settings.containsKey(141)) {
					if(((String)settings.get(141)).equals("true")) {
						seqNum=1;
					}
				}else if(settings.containsKey(789)) {
					seqNum=Integer.valueOf((String)settings.get(789));
				}else {
					// With no reset flag and no expected number, numbering restarts at 1.
					seqNum=1;
				}
				if(settings.containsKey(108)) {
					int secondTime=Integer.valueOf((String)settings.get(108));
					// Unlike the client, the timeout here is the peer heartbeat itself, not
					// doubled.
					timeout=TimeUtils.secondsToMillis(secondTime);
				}
				msg.release();
				String remoteUser;
				// Tag 49 (SenderCompID) names the remote user; the configured username is used
				// when it is absent.
				if(settings.containsKey(49)) {
					remoteUser=(String)settings.get(49);
				}else {
					remoteUser=username;
				}
				PooledMessage queryMsg=this.bufferPool.allocate();
				fixCodec.writeQueryMessage(queryMsg, username, remoteUser, seqNum++, timeout/2000, defaultApplVerId);
				// super is called so the reply skips the header check in this class's
				// handleIncoming, and the session only starts if that send succeeds.
				if(super.handleIncoming(queryMsg)) {
					this.startSession(remoteUser);
					LogQ.info("recv logon:"+settings);
					return null;
				}else {
					return null;
				}
			}else if(type.equals("0")) {
				msg.release();
				return null;
			}else if(type.equals("UA002")) {
				PooledMessage respMsg=this.bufferPool.allocate();
				// A rebuild request is converted with the configured category, and zero for the
				// message type and source.
				if(fixCodec.buildRealtimeMessage(msg, respMsg, category, 0, 0)) {
					return respMsg;
				}
				close();
				LogQ.info("receive rebuild sjsstep message error:"+settings);
				return null;
			}
		}
		// Any other type, including a message with no tag 35, ends the session.
		msg.release();
		close();
		LogQ.info("receive unknown type sjsstep message:"+settings);
		return null;
	}

	@Override
	public boolean handleIncoming(PooledMessage msg) {
		// Input that does not parse as an internal header is released and the connection is
		// closed.
		if(!PositionalReader.readInto(msg, parser2)) {
			msg.release();
			close();
			LogQ.info("recv not ldds message");
			return false;
		}
		if(parser2.getMsgType()==100005) {
			PooledMessage forward=this.bufferPool.allocate();
			// Type 100005 is passed through as a notice stamped with the current seqNum, which is
			// then advanced.
			this.fixCodec.forwardNotice(msg, forward,seqNum++);
			return super.handleIncoming(forward);
		}
		else if(parser2.isCompressed()) {
			ByteBuffer bytes=msg.getByteBuffer();
			// The body length is the header-declared length minus the 40-byte header, so a length
			// of 140 gives 100 bytes. A negative length, or one larger than the buffer holds after
			// the header, is rejected.
			int bodyLength=parser2.length()-40;
			if(bodyLength<0||bodyLength>bytes.limit()-40) {
				msg.release();
				close();
				LogQ.info("recv ldds message with invalid length");
				return false;
			}
			byte[] compressedBody=new byte[bodyLength];
			// The body is copied out before msg is released, because the pooled buffer may be
			// reused after that.
			bytes.position(40);
			bytes.get(compressedBody);
			msg.release();
			PooledMessage forward=this.bufferPool.allocate();
			// The flag is cleared so the rewritten header describes the inflated body.
			parser2.setCompressed(false);
			ByteBuffer forwardBytes=forward.getByteBuffer();
			forwardBytes.position(40);
			byte[] decompressBody=CompressUtils.decompress(compressedBody);
			if(decompressBody!=null) {
				// The header length is reset to the inflated size plus 40, so a 100-byte body
				// becomes 140.
				parser2.length(decompressBody.length + 40);
				parser2.writeTo(forwardBytes);
				forwardBytes.put(decompressBody);
				// The flip makes the written header and body readable from the start of the
				// buffer.
				forwardBytes.flip();
				// seqNum is passed as the starting number; sendAll then advances it once per
				// message produced.
				List<PooledMessage> outMsgs=this.fixCodec.parseRealtimeMessages(forward, this.bufferPool,seqNum);
				return sendAll(outMsgs);
			}else {
				forward.release();
				LogQ.info("ldds decompress error for sjs data");
				return false;
			}
		}else {
			List<PooledMessage> outMsgs=this.fixCodec.parseRealtimeMessages(msg, this.bufferPool,seqNum);
			return sendAll(outMsgs);
		}
	}

	/**
	 * This returns false only when conversion gave null. It returns true even if a single send
	 * fails, and each message advances seqNum by one.
	 */
	private boolean sendAll(List<PooledMessage> msgs) {
		if(msgs==null) {
			return false;
		}
		for(PooledMessage msg:msgs) {
			seqNum++;
			super.handleIncoming(msg);
		}
		return true;
	}

	@Override
	public boolean configure(JSONObject setting) {
		if(transport==null) {
			transport=ChannelFactory.create(setting.getString("uri"));
		}
		if(transport==null) {
			return false;
		}
		if(setting.has("params")) {
			JSONObject params=setting.getJSONObject("params");
			heartbeatInterval = TimeUtils.secondsToMillis(params.optInt("heartbeatInt", 0));
			// The timeout is taken from the configured value before the fallback below, so
			// heartbeatInt 0 leaves a timeout of 0 but heartbeats every 6 s.
			timeout=heartbeatInterval*2;
			if(heartbeatInterval == 0) {
				heartbeatInterval = TimeUtils.secondsToMillis(6);
			}
			category = params.optInt("category", 24);
			fixCodec.setBeginString(params.optString("beginString", "8=FIXT.1.1"));
			username=params.optString("username");
			defaultApplVerId=params.optString("defaultApplVerID", "9");
		}else {
			// Without params the timeout is 60 s and heartbeats go out every 30 s.
			timeout=TimeUtils.secondsToMillis(60);
			heartbeatInterval=timeout/2;
		}
		return true;
	}
	@Override
	public void onTimeout(long current) {
		super.onTimeout(current);
		if(!transport.isOpen()||!active) {
			return;
		}
		// A heartbeat goes out when nothing has been written for one full heartbeatInterval.
		if(current>(lastWriteTime+heartbeatInterval)) {
			PooledMessage msg=this.bufferPool.allocate();
			this.fixCodec.writeHeartbeat(msg,seqNum++);
			super.handleIncoming(msg);
		}
	}
}
