/*
 * Acts as a STEP client. On connect it sends either a single command request (messageType 1201) or
 * a logon listing the wanted categories. It then turns each inbound STEP message into an internal
 * message through StatusCodec. Logout closes the session, the logon reply binds it, and "UA1202"
 * replies are dropped. configure must run first, because it chooses the opening message and sets
 * the heartbeat used by onTick.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.bitset.CategorySet;
import com.rennetra.lddsidc.channel.ChannelFactory;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.protocol.StatusCodec;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.channels.Selector;
import java.util.HashMap;

import org.json.JSONObject;

public class StepClientSession extends AbstractConnectSession
{
	private StatusCodec codec;
	private int category = 0;
	/**
	 * Stays null when neither categoryList nor a nonzero category is configured, and is then
	 * passed to sendLogon as null.
	 */
	private CategorySet categoryList;
	private int messageType = 0;
	private int heartbeatInterval = 30;
	private int method = 1;
	/**
	 * Read from the "channel" key and used only in the 1201 command.
	 */
	private int sourceId = 0;
	private int begin = 0;
	private int end = 0;
	public StepClientSession(Selector selector, MessagePool messagePool, ConnectionListener listener)
	{
		super(selector, messagePool, listener);
		codec = new StatusCodec("8=STEP.1.0.0");
		protocol = codec;
	}

	@Override
	protected void onConnected()
	{		
		PooledMessage msg = bufferFactory.acquire();
		if(messageType == 1201)
		{
			// The command carries method, category, channel and the begin and end values read in
			// configure.
			codec.sendCommand(msg,method,category,sourceId,begin,end);
		}else
		{
			codec.sendLogon(msg, categoryList);
		}
		sendMessage(msg);
	}

	@Override
	protected PooledMessage handleMessage(PooledMessage msg)
	{
		HashMap<Integer, String> lastMsg = (HashMap<Integer, String>) codec.decodeMessage(msg);
		if (lastMsg == null)
		{
			close();
			msg.release();
			return null;
		}

		if (lastMsg.containsKey(35))
		{
			String msgType = (String) lastMsg.get(35);
			if (msgType.equals("5"))
			{
				msg.release();
				close();
				return null;
			}
			if (msgType.equals("A"))
			{
				msg.release();
				// The session is bound with a null name.
				bindUri((String)null);
				return null;
			}
			if (msgType.equals("UA1202"))// rebuild post back
			{
				msg.release();
				return null;
			}
		}
			
		PooledMessage codecMsg = bufferFactory.acquire();
		// Each message is converted with a fresh LddsCodec, the set built from -1 and no token; a
		// failed conversion closes the session.
		if (codec.processMessage(msg, codecMsg,new LddsCodec(), new CategorySet(-1), null))
		{
			return codecMsg;
		} else
		{
			close();
			msg.release();
		}
		return null;
	}

	@Override
	public boolean configure(JSONObject configSection)
	{
		if (connection == null)
		{
			connection = ChannelFactory.createChannel(configSection.getString("uri"));
		}
		if (connection == null)
			return false;

		JSONObject params = configSection.getJSONObject("params");
		codec.setBeginString(params.optString("beginString", "8=STEP.1.0.0"));
		codec.setTimestampPrecision(params.optString("timeformat", "second"));
		heartbeatInterval = TimeUtils.secondsToMillis(params.optInt("heartbeatInt", 30));
		// The timeout is doubled before the fallback below, so heartbeatInt 0 leaves it at 0; the
		// default of 30 gives 60000 ms.
		timeoutMillis = 2 * heartbeatInterval;
		if (heartbeatInterval == 0)
		{
			// Fall back to the default interval when none is configured
			heartbeatInterval = TimeUtils.secondsToMillis(30);
		}

		category = params.optInt("category", 0);
		if (params.has("categoryList"))
		{
			// A categoryList string takes precedence over a single category.
			categoryList = new CategorySet(params.getString("categoryList"), ",");
		} else if (category != 0)
		{
			categoryList = new CategorySet(category);
		}
		messageType = params.optInt("messageType", 100006);
		repeatCount = params.optInt("playspeed", 0);
		// The command parameters are read only when messageType is 1201, matching the branch in
		// onConnected.
		if(messageType == 1201)
		{
			method = params.optInt("method", 1);
			sourceId = params.optInt("channel", 0);
			begin = params.optInt("begin", 0);
			end = params.optInt("end", 0);
		}
		return true;
	}

	
	@Override
	public void onTick(long now)
	{
		super.onTick(now);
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
			long timeSinceLastHeartbeat = now - lastWriteTime;
			// With the default 30000 ms, a heartbeat goes out once more than 30 seconds pass
			// without a write.
			if (timeSinceLastHeartbeat > heartbeatInterval)
			{				
				PooledMessage heartbeat = bufferFactory.acquire();
				codec.writeHeartbeat(heartbeat);
				sendMessage(heartbeat);
			}
		}
	}
}
