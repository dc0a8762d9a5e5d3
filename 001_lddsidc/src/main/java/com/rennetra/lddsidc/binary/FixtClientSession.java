/*
 * Runs the client end of a FIXT session: it logs on with a username, a password and application
 * version ids, then turns each business message it reads into a realtime message stamped with the
 * configured category, messageType and sourceId. configure must run before sendLogon, because it
 * sets the credentials, the timeout and the codec begin string. seqNum is the outgoing sequence
 * counter; the logon, the optional transfer message and each heartbeat move it forward, and a
 * logon reply can reset it. processIncoming ends the session on logout, on reject or on a failed
 * decode.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.protocol.LddsMessageCodec;
import com.rennetra.lddsidc.transport.ChannelFactory;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.channels.Selector;
import java.util.HashMap;

import org.json.JSONObject;

public class FixtClientSession extends ClientBase{
	private LddsMessageCodec fixCodec;
	private int category=0;
	private int messageType=0;
	private int seqNum=1;
	private int sourceId=0;
	private String username;
	private String password;
	private String defaultApplVerId;
	private String defaultApplExtId;
	private String defaultCstmApplVerId;
	private String transferMessage=null;

	public FixtClientSession(Selector selector,MessagePool bufferPool,SessionListener listener) {
		super(selector, bufferPool,listener);
		fixCodec=new LddsMessageCodec("8=FIXT.1.1","VSS");
		parser=fixCodec;
	}

	@Override
	protected void sendLogon() {
		PooledMessage msg=bufferPool.allocate();
		// timeout/2000 halves the doubled millisecond timeout and turns it into seconds, so the
		// logon advertises the configured heartbeatInt (the default 6 gives a timeout of 12000 and
		// sends 6).
		fixCodec.writeOrderMessage(msg, username, password, timeout/2000, defaultApplVerId, defaultApplExtId,  defaultCstmApplVerId);
		seqNum++;
		handleIncoming(msg);
	}

	@Override
	protected PooledMessage processIncoming(PooledMessage msg) {
		// The decoded map is keyed by FIX tag number, so 35 below is MsgType, 141 is
		// ResetSeqNumFlag, 789 is NextExpectedMsgSeqNum and 108 is HeartBtInt.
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
				LogQ.info("recv Reject:"+settings);
				return null;
			}else if(type.equals("A")) {
				if(settings.containsKey(141)) {
					// If 141 is present but not "true", seqNum is left at the value the logon set.
					if(((String)settings.get(141)).equals("true")) {
						seqNum=1;
					}
				}else if(settings.containsKey(789)) {
					seqNum=Integer.valueOf((String)settings.get(789));
				}else {
					// The logon already went out as number 1.
					seqNum=2;
				}
				if(settings.containsKey(108)) {
					int secondTime=Integer.valueOf((String)settings.get(108));
					// The timeout becomes twice the peer's heartbeat, the same ratio configure
					// uses.
					timeout=TimeUtils.secondsToMillis(secondTime)*2;
				}
				msg.release();
				startSession(username);
				LogQ.info("recv logon:"+settings);
				if(transferMessage!=null) {
					// "UA002".substring(2) is "002", which parses to 2, so the transfer only runs
					// when messageType is configured as 2.
					if(messageType==Integer.parseInt("UA002".substring(2))) {
						PooledMessage reqMsg=bufferPool.allocate();
						if(fixCodec.writeHeaderText(reqMsg, transferMessage)) {
							PooledMessage respMsg=bufferPool.allocate();
							// The transfer message is rebuilt under the current seqNum, and seqNum
							// is only advanced once that rebuilt message has been handed on.
							if(fixCodec.parseRebuildMessage(reqMsg, respMsg, seqNum)) {
								reqMsg.release();
								handleIncoming(respMsg);
								seqNum++;
								return null;
							}
						}
						// This is reached if either the header write or the rebuild fails.
						close();
						LogQ.info("tranferMessage error");
					}
				}
				return null;
			}else if(type.equals("0")) {
				msg.release();
				LogQ.debug("recv heartbeat"+settings);
				return null;
			}
		}
		// Any message that is not one of the session-level types above is converted here, and the
		// converted copy is returned to the caller.
		PooledMessage respMsg=bufferPool.allocate();
		if(fixCodec.buildRealtimeMessage(msg, respMsg, category, messageType, sourceId)) {
			return respMsg;
		}
		close();
		msg.release();
		return null;
	}

	@Override
	public boolean configure(JSONObject setting) {
		if(transport==null) {
			// The transport is only created when none exists, so a second configure call keeps the
			// current channel.
			transport=ChannelFactory.create(setting.getString("uri"));
		}
		if(transport==null) {
			return false;
		}
		JSONObject params=setting.getJSONObject("params");
		repeatCount=params.optInt("playspeed", 0);
		// The default heartbeatInt of 6 s gives a 12 s timeout; onTimeout sends a heartbeat after
		// half of it.
		timeout=TimeUtils.secondsToMillis(params.optInt("heartbeatInt", 6))*2;
		username=params.optString("username", null);
		password=params.optString("password", null);
		defaultApplVerId=params.optString("defaultApplVerID", "9");
		defaultApplExtId=params.optString("defaultApplExtID", "124");
		defaultCstmApplVerId=params.optString("defaultCstmApplVerID", "STEP1.20_SZ_1.00");
		category=params.optInt("category", 24);
		messageType=params.optInt("messageType", 5302);
		sourceId=params.optInt("sourceID", 2401);
		// The key is read with this spelling.
		transferMessage=params.optString("tranferMessage", null);
		seqNum=1;
		fixCodec.setBeginString(params.optString("beginString", "8=FIXT.1.1"));
		// Every field is set first; the missing-credential check only decides the return value.
		if(username==null||password==null) {
			LogQ.error("userName or password init error");
			return false;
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
			// A heartbeat goes out once nothing has been written for half the timeout, which is
			// one heartbeat interval.
			if(current>(lastWriteTime+timeout/2)) {
				PooledMessage msg=bufferPool.allocate();
				fixCodec.writeHeartbeat(msg, seqNum++);
				handleIncoming(msg);
			}
		}
	}
}
