/*
 * Forwards status reports to an agent. Outbound frames of type 100004 are inflated, their body is
 * parsed as JSON, and AgentDataCodec writes that object out as the agent message. Any other
 * outbound type, and any inbound message at all, closes the connection; inbound text is logged
 * first. On connect the session is bound to the AuthManager name, and configure only sets up the
 * channel.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.auth.AuthManager;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.channel.ChannelFactory;
import com.rennetra.lddsidc.protocol.AgentDataCodec;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.utils.BufferReads;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Agent client that forwards JSON status messages.
 */
public class StatusClientSession extends AbstractConnectSession
{
	private AgentDataCodec codec;
	private LddsCodec decoder;
	private FrameHeader header = new FrameHeader();
	public StatusClientSession(Selector selector, MessagePool messagePool, ConnectionListener listener)
	{
		super(selector, messagePool, listener);
		codec = new AgentDataCodec();
		protocol = codec;
		decoder = new LddsCodec();
		// Compression is enabled so that inflateBody in sendMessage can unpack status bodies.
		decoder.setCompressionEnabled(true);
		// A fixed 30000 ms timeout, which configure does not change.
		timeoutMillis = TimeUtils.secondsToMillis(30);
	}

	@Override
	protected void onConnected()
	{
		bindUri(AuthManager.getInstance().getName2());
	}

	@Override
	protected PooledMessage handleMessage(PooledMessage msg)
	{	
		ByteBuffer buffer = msg.getBuffer();				
		// The first 13 bytes are skipped and the rest is logged as text in the platform charset.
		buffer.position(13);
		byte[] content  = new byte[buffer.limit() - buffer.position()];
		buffer.get(content);	
		LogQ.debug(new String(content));
		msg.release();	
		close();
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
		return true;
	}

	@Override
	public boolean sendMessage(PooledMessage msg)
	{
		if (!BufferReads.matchesHeader(msg, header))
		{
			msg.release();
			close();
			return false;
		}
		
		int statusCode = header.getMsgType();
		if(statusCode == 100004)
		{
			// The body is inflated in place, then read from offset 40 to the buffer limit.
			decoder.inflateBody(msg);
			ByteBuffer buf = msg.getBuffer();
			buf.position(40);	
			byte[] content  = new byte[buf.limit() - 40];
			buf.get(content);
			msg.release();			
			JSONObject contentObject = null;
			// Text that is not valid JSON is logged and the message dropped, while the connection
			// stays open.
			try
			{
				contentObject = new JSONObject(new String(content));
			} catch (JSONException e)
			{
				LogQ.warn(new LoggedException("not json status",e));			
				return false;
			}							
			PooledMessage sendMsg = bufferFactory.acquire();
			// If the codec cannot write the object, the acquired message is released and false is
			// returned.
			if(codec.writeAgentData(sendMsg, contentObject))
			{
				return super.sendMessage(sendMsg);
			}else
			{
				sendMsg.release();
				return false;
			}					
		}else
		{
			// Any other status type ends the session.
			msg.release();
			close();
			return false;
		}
	}
}
