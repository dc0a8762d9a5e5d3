/*
 * Runs the server end of a STEP session on an accepted socket. processIncoming rate-limits peer
 * requests, then passes each one to FixSession.onMessage with the shared decodeState, the category
 * filter and the ClientIdentity token. handleIncoming takes internal messages with a 40-byte
 * header and routes them by type. Authentication results (100002) start the session with a logon
 * or end it with a logout. Status responses (1201) are followed by a logout, and data is forwarded
 * with or without its header. onTimeout sends acks as heartbeats.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.protocol.FixSession;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.protocol.MessageHeader;
import com.rennetra.lddsidc.auth.ClientIdentity;
import com.rennetra.lddsidc.ratelimit.PerSecondLimiter;
import com.rennetra.lddsidc.transport.ChannelFactory;
import com.rennetra.lddsidc.utils.BitMask;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.PositionalReader;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

public class StepServerSession extends SocketConnection{
	private FixSession stepCodec;
	private LddsCodec decodeState;
	private MessageHeader parser3=new MessageHeader();
	private int heartbeatInterval = 0;
	/**
	 * The default of -1 has all bits set and is kept when no categoryList is configured.
	 */
	private long categoryFilter=-1;

	public StepServerSession(Selector selector,MessagePool pool,SessionListener listener,SocketChannel channel) {
		super(selector, pool,listener,channel);
		this.stepCodec=new FixSession("8=STEP.1.0.0");
		decodeState=new LddsCodec();
		parser=stepCodec;
		if(channel!=null) {
			acceptChannel(channel);
		}
	}

	@Override
	protected PooledMessage processIncoming(PooledMessage msg) {
		// Once the per-second limit is exceeded, the peer gets a logout before the connection is
		// closed.
		if(!messageParser.tryAcquire()) {
			PooledMessage outMsg=this.bufferPool.allocate();
			stepCodec.sendLogout(outMsg, "Request times exceed limit");
			super.handleIncoming(outMsg);
			close();
			msg.release();
			LogQ.warn("Request times exceed limit.");
			return null;
		}else {
			PooledMessage outMsg=this.bufferPool.allocate();
			ClientIdentity session=ClientIdentity.getInstance();
			if(stepCodec.onMessage(msg,outMsg,decodeState,categoryFilter,session.getToken())) {
				return outMsg;
			}
			close();
			return null;
		}
	}

	@Override
	public boolean handleIncoming(PooledMessage msg) {
		if(!PositionalReader.readInto(msg, parser3)) {
			msg.release();
			close();
			return false;
		}
		// An output buffer is allocated up front. The 100002 branch releases it, because
		// buildResponse allocates its own.
		PooledMessage outMsg=this.bufferPool.allocate();
		if(parser3.getMsgType()==100005) {
			outMsg=this.stepCodec.respondLogout(msg, outMsg, decodeState,parser3);
		}else if(parser3.getMsgType()==100002) {
			outMsg.release();
			outMsg=buildResponse(msg,parser3);
			// active is false here when buildResponse rejected the user. The logout is sent first,
			// and only then is the connection closed.
			if(!active) {
				super.handleIncoming(outMsg);
				close();
				return true;
			}
		}else if(parser3.getMsgType()==1201) {
			// The status response is sent, and then a logout ends the rebuild exchange; the send
			// results are not checked.
			super.handleIncoming(this.stepCodec.handleStatus(msg, outMsg, decodeState,parser3));
			outMsg=bufferPool.allocate();
			this.stepCodec.sendLogout(outMsg, "Data rebuild request responded.");
			super.handleIncoming(outMsg);
			return true;
		}else {
			if(parser3.getMsgType()==2001) {
				outMsg=this.stepCodec.forwardDataWithHeader(msg, outMsg, decodeState,parser3);
			}else {
				outMsg=this.stepCodec.forwardData(msg, outMsg, decodeState,parser3);
			}
		}
		return super.handleIncoming(outMsg);
	}

	/**
	 * Reads the 4-byte userType that follows the 40-byte header, then a 24-byte text field. A
	 * nonzero userType sends that text as a logout reason and clears active. Zero starts the
	 * session and replies with a logon that has no categories.
	 */
	private PooledMessage buildResponse(PooledMessage msg, MessageHeader parser) {
		ByteBuffer bytes=msg.getByteBuffer();
		bytes.position(40);
		int userType=bytes.getInt();
		String token=ByteUtils.readString(bytes,24);
		msg.release();
		PooledMessage outMsg=bufferPool.allocate();
		if(userType!=0) {
			this.stepCodec.sendLogout(outMsg, token);
			active=false;
		}else {
			startSession((String)null);
			this.stepCodec.sendLogon(outMsg, 0L);
		}
		return outMsg;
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
			timeout=heartbeatInterval*2;
			// The timeout is taken before the fallback, so heartbeatInt 0 leaves a timeout of 0
			// with 3 s heartbeats.
			if(heartbeatInterval == 0) {
				heartbeatInterval = TimeUtils.secondsToMillis(3);
			}
			if(params.has("categoryList")) {
				categoryFilter=BitMask.parseBitmask(params.getString("categoryList"), ",");
			}else {
				categoryFilter=-1;
			}
			stepCodec.setBeginString(params.optString("beginString", "8=STEP.1.0.0"));
			stepCodec.setTimeUnit(params.optString("timeformat","second"));
			if(params.has("maxReqNum")) {
				// maxReqNum replaces the limiter; if the value is not a number, the current
				// limiter's rate is kept.
				int maxPerSec=params.optInt("maxReqNum", messageParser.maxPerSecond);
				messageParser=new PerSecondLimiter(maxPerSec);
			}
		}else {
			// Without params the timeout is 60 s and acks go out every 30 s.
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
		if(current>(lastWriteTime+heartbeatInterval)) {
			PooledMessage msg=this.bufferPool.allocate();
			this.stepCodec.sendAck(msg);
			super.handleIncoming(msg);
		}
	}
}
