/*
 * Runs the client side of a FIXT session. It logs on when the link connects and resets its
 * outgoing sequence from the logon reply. It can then send one configured rebuild request, and
 * converts every other inbound message into the internal realtime form through RealtimeCodec.
 * nextSeqNum is shared by the logon, the rebuild request and heartbeats, so each send that uses a
 * number advances it. configure must run before connecting, because it creates the channel and
 * supplies the credentials and the timeout used in the logon.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.channel.ChannelFactory;
import com.rennetra.lddsidc.protocol.RealtimeCodec;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.channels.Selector;
import java.util.HashMap;

import org.json.JSONObject;

public class FixtSession extends AbstractConnectSession
{
	private RealtimeCodec codec;
	private String username;
	private String password;
	private String defaultApplVerId;
	private String defaultApplExtId;
	private String defaultCstmApplVerId;
	private int category = 0;
	private int messageType = 0;
	/**
	 * Next outgoing sequence number; the logon uses 1, so after onConnected it is 2 until the
	 * logon reply resets it.
	 */
	private int nextSeqNum = 1;
	private int sourceId = 0;	
	private String tranferMessage = null;
	public FixtSession(Selector selector, MessagePool messagePool, ConnectionListener listener)
	{
		super(selector, messagePool, listener);
		codec = new RealtimeCodec("8=FIXT.1.1","VSS");		
		protocol = codec;
	}

	@Override
	protected void onConnected()
	{		
		PooledMessage msg = bufferFactory.acquire();
		// timeoutMillis is twice the heartbeat, so dividing by 2000 gives the
		// heartbeat in seconds: the default 12000 ms becomes 6.
		codec.sendLogon(msg, username, password, timeoutMillis / (2 * 1000),defaultApplVerId,defaultApplExtId,defaultCstmApplVerId);
		nextSeqNum++;
		sendMessage(msg);		
	}

	@Override
	protected PooledMessage handleMessage(PooledMessage msg)
	{
		@SuppressWarnings("unchecked")
		HashMap<Integer, String> lastMsg = (HashMap<Integer, String>) codec.decodeMessage(msg);
		if(lastMsg == null)
		{
			close();
			msg.release();
			LogQ.info("decode sjsstep message error");
			return null;
		}		
		// Tag 35 is the FIX message type; messages without it fall through to the realtime
		// conversion below.
		if (lastMsg.containsKey(35))
		{
			String msgType = (String) lastMsg.get(35);
			if(msgType.equals("5"))
			{
				msg.release();
				close();
				LogQ.info("recv logout:"+lastMsg);
				return null;
			}
			if(msgType.equals("3"))
			{
				msg.release();
				close();
				LogQ.info("recv Reject:"+lastMsg);
				return null;
			}
			if(msgType.equals("A"))
			{
				if(lastMsg.containsKey(141))
				{
					// When tag 141 is present but not "true", the sequence number is left as it
					// was.
					if(((String)lastMsg.get(141)).equals("true"))
					{
						nextSeqNum = 1;
					}
				}else if(lastMsg.containsKey(789)){
					// Tag 789 sets the next number to send; a non-numeric value throws
					// NumberFormatException.
					nextSeqNum = Integer.valueOf((String)lastMsg.get(789));
				}else
				{
					// The logon already went out as number 1.
					nextSeqNum = 2;
				}				
				if(lastMsg.containsKey(108))
				{
					// Tag 108 is the heartbeat in seconds, doubled into the millisecond timeout:
					// 108=10 gives 20000, and onTick then heartbeats after more than 10000 ms
					// without a write.
					timeoutMillis = TimeUtils.secondsToMillis(Integer.valueOf((String)lastMsg.get(108)))*2;
				}				
				msg.release();
				bindUri(username);	
				//build tranfercontent				
				LogQ.info("recv logon:"+lastMsg);
				// "UA002".substring(2) is "002", which parses to 2, so the configured
				// tranferMessage is sent only when messageType is 2 (the default is 5302).
				if(tranferMessage != null && messageType == Integer.parseInt("UA002".substring(2)))//rebuild
				{
					PooledMessage tranferMsg = bufferFactory.acquire();
					if (codec.writeRawMessage(tranferMsg, tranferMessage))
					{
						PooledMessage codecMsg = bufferFactory.acquire();
						// The rebuild request is stamped with the sequence number just reset from
						// the logon reply.
						if (codec.parseRebuildMessage(tranferMsg, codecMsg,nextSeqNum))
						{
							sendMessage(codecMsg);
							nextSeqNum++;
							return null;
						}
					}
					// Reached only when writing or re-encoding the configured message fails.
					close();
					LogQ.info("tranferMessage error");
				}					
				return null;
			}
			if(msgType.equals("0"))
			{
				msg.release();
				LogQ.debug("recv heartbeat" + lastMsg);	
				return null;
			}			
		}				
		PooledMessage codecMsg = bufferFactory.acquire();
		// category, messageType and sourceId from configure are stamped onto each converted
		// message; a failed conversion closes the session.
		if (!codec.parseRealtimeMessage(msg, codecMsg, category, messageType, sourceId))
		{
			close();
			msg.release();
			return null;
		}else
		{
			return codecMsg;
		}
	}

	@Override
	public boolean configure(JSONObject configSection)
	{
		// The channel is built only on the first configure, so a later call keeps the existing
		// connection and ignores a changed uri.
		if (connection == null)
		{
			connection = ChannelFactory.createChannel(configSection.getString("uri"));
		}
		if (connection == null)
			return false;

		JSONObject params = configSection.getJSONObject("params");
		repeatCount = params.optInt("playspeed", 0);
		// With the default heartbeatInt of 6 this sets 12000 ms.
		timeoutMillis = 2 * TimeUtils.secondsToMillis(params.optInt("heartbeatInt", 6));
		username = params.optString("username",null);
		password = params.optString("password",null);
		defaultApplVerId = params.optString("defaultApplVerID","9");
		defaultApplExtId = params.optString("defaultApplExtID","124");
		defaultCstmApplVerId = params.optString("defaultCstmApplVerID","STEP1.20_SZ_1.00");
		category = params.optInt("category", 24);
		messageType = params.optInt("messageType", 5302);
		sourceId = params.optInt("sourceID", 2401);
		tranferMessage = params.optString("tranferMessage", null);
		// Reconfiguring restarts outgoing numbering at 1.
		nextSeqNum = 1;
		codec.setBeginString(params.optString("beginString","8=FIXT.1.1"));
		// Missing credentials fail configuration, after all other fields have already been
		// assigned.
		if(username == null || password == null)
		{
			LogQ.error("userName or password init error");
			return false;
		}
		return true;
	}
	
	@Override
	public void onTick(long now)
	{
		super.onTick(now);
		// super.onTick always runs first; heartbeats go out only on an open, started stream
		// connection.
		if(!connection.isOpen())
		{
			return;
		}
		if(!started)
		{
			return;
		}

		if (connection.isStream())
		{
			// Send a heartbeat once half the timeout has passed since the last write.
			long timeSinceLastHeartbeat = now - lastWriteTime;
			if (timeSinceLastHeartbeat > timeoutMillis / 2)
			{				
				PooledMessage heartbeat = bufferFactory.acquire();
				// The heartbeat uses the current number and then advances it.
				codec.sendHeartbeat(heartbeat,nextSeqNum++);
				sendMessage(heartbeat);
			}
		}
	}
}
