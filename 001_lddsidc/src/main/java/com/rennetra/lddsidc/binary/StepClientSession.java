/*
 * Runs the client end of a STEP session. Depending on messageType, the logon either subscribes to
 * a category bitmask or, for 1201, sends a status request with a method, a channel and a begin/end
 * sequence range. From the peer, logout closes the session, logon starts it, UA1202 is dropped,
 * and every other message goes through FixSession.onMessage to produce the returned message.
 * Heartbeats are acks sent once a heartbeat interval passes without a write.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.protocol.FixSession;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.transport.ChannelFactory;
import com.rennetra.lddsidc.utils.BitMask;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.channels.Selector;
import java.util.HashMap;

import org.json.JSONObject;

public class StepClientSession extends ClientBase{
	private FixSession stepCodec;
	/**
	 * This bitmask is built from categoryList, or from the single category, and is sent in the
	 * normal logon.
	 */
	private long categories=0;
	private int category=0;
	private int msgType=0;
	private int heartbeatInterval = 30;
	private int method=1;
	private int channel=0;
	private int beginSeq=0;
	private int endSeq=0;

	public StepClientSession(Selector selector,MessagePool bufferPool,SessionListener listener) {
		super(selector, bufferPool,listener);
		stepCodec=new FixSession("8=STEP.1.0.0");
		parser=stepCodec;
	}

	@Override
	protected void sendLogon() {
		PooledMessage msg=bufferPool.allocate();
		if(msgType==1201) {
			// With messageType 1201 the logon is replaced by a status request over the configured
			// range.
			stepCodec.sendStatus(msg,method,category,channel,beginSeq,endSeq);
		}else {
			stepCodec.sendLogon(msg, categories);
		}
		handleIncoming(msg);
	}

	@Override
	protected PooledMessage processIncoming(PooledMessage msg) {
		HashMap<Integer, Object> settings=stepCodec.decode(msg);
		if(settings==null) {
			close();
			msg.release();
			return null;
		}
		if(settings.containsKey(35)) {
			String type=(String)settings.get(35);
			if(type.equals("5")) {
				msg.release();
				close();
				return null;
			}else if(type.equals("A")) {
				msg.release();
				// The session is started with a null name, because no user is given here.
				startSession((String)null);
				return null;
			}else if(type.equals("UA1202")) {
				msg.release();
				return null;
			}
		}
		PooledMessage respMsg=bufferPool.allocate();
		// A fresh LddsCodec is used for each message. The -1L filter has all 64 bits set, the same
		// value the server session uses when no categoryList is given, and the token is null.
		if(stepCodec.onMessage(msg,respMsg,new LddsCodec(),-1L,null)) {
			return respMsg;
		}
		close();
		msg.release();
		return null;
	}

	@Override
	public boolean configure(JSONObject setting) {
		if(transport==null) {
			transport=ChannelFactory.create(setting.getString("uri"));
		}
		if(transport==null) {
			return false;
		}
		JSONObject params=setting.getJSONObject("params");
		stepCodec.setBeginString(params.optString("beginString", "8=STEP.1.0.0"));
		stepCodec.setTimeUnit(params.optString("timeformat", "second"));
		heartbeatInterval = TimeUtils.secondsToMillis(params.optInt("heartbeatInt", 30));
		// The timeout is doubled from the configured value before the fallback, so heartbeatInt 0
		// gives a timeout of 0 but a 30 s heartbeat.
		timeout=heartbeatInterval*2;
		if(heartbeatInterval==0) {
			heartbeatInterval = TimeUtils.secondsToMillis(30);
		}
		category=params.optInt("category", 0);
		// categoryList wins over category. If neither is set, categories stays 0.
		if(params.has("categoryList")) {
			categories=BitMask.parseBitmask(params.getString("categoryList"), ",");
		}else if(category!=0) {
			categories=BitMask.bitOf(category);
		}
		msgType=params.optInt("messageType", 100002);
		repeatCount=params.optInt("playspeed", 0);
		// method, channel and the begin/end range are read only for status requests; otherwise
		// they keep their current values.
		if(msgType==1201) {
			method=params.optInt("method", 1);
			channel=params.optInt("channel", 0);
			beginSeq=params.optInt("begin", 0);
			endSeq=params.optInt("end", 0);
		}
		return true;
	}

	@Override
	public void onTimeout(long current) {
		super.onTimeout(current);
		if(!transport.isOpen()||!active) {
			return;
		}
		if(transport.isReady()) {
			// An ack goes out when nothing has been written for one heartbeatInterval.
			if(current>(lastWriteTime+heartbeatInterval)) {
				PooledMessage msg=bufferPool.allocate();
				stepCodec.sendAck(msg);
				handleIncoming(msg);
			}
		}
	}
}
