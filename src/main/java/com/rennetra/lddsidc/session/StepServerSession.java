/*
 * Serves STEP clients. Inbound requests are rate limited, then checked and converted by
 * StatusCodec against the configured category set and the AuthManager token. Outbound framed
 * messages enter sendMessage, where the frame header type picks the reply: a logout reply, a logon
 * or logout built from a result field, a status reply followed by logout, or forwarding of data
 * frames. started gates heartbeats and is cleared when a response is a rejection. Before each
 * open, the configured uri is parsed again if a file output has crossed midnight since the last
 * write.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.auth.AuthManager;
import com.rennetra.lddsidc.bitset.CategorySet;
import com.rennetra.lddsidc.ratelimit.RequestRateLimiter;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.channel.ChannelFactory;
import com.rennetra.lddsidc.channel.FileOutChannel;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.protocol.StatusCodec;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.utils.BufferReads;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

public class StepServerSession extends AbstractSocketConnection
{
	private StatusCodec codec;
	private LddsCodec decoder;
	private FrameHeader header = new FrameHeader();
	private int heartbeatInterval = 0;
	/**
	 * Starts as the set built from -1, the same value configure falls back to when no categoryList
	 * is given.
	 */
	private CategorySet categories = new CategorySet(-1);
	/**
	 * The configured uri text, kept so revalidateUri can parse it again.
	 */
	protected String uri = "";
	public StepServerSession(Selector selector, MessagePool messagePool, ConnectionListener listener, SocketChannel channel)
	{
		super(selector, messagePool, listener, channel);
		codec = new StatusCodec("8=STEP.1.0.0");
		decoder = new LddsCodec();
		protocol = codec;
		if(channel != null)
		{
			onServerConnect(channel);
		}
		
	}

	@Override
	protected PooledMessage handleMessage(PooledMessage msg)
	{
		// Every inbound message takes a permit; when none is left, the client gets a logout and
		// the connection closes.
		if (!requestLimiter.tryAcquire())
		{
			PooledMessage sendMsg = bufferFactory.acquire();
			codec.sendLogout(sendMsg, "Request times exceed limit");
			super.sendMessage(sendMsg);
			close();
			msg.release();
			LogQ.warn("Request times exceed limit.");
			return null;
		}

		PooledMessage codecMsg = bufferFactory.acquire();
		AuthManager authManager = AuthManager.getInstance();
		// A failed check or conversion closes the session and returns null.
		if (codec.processMessage(msg, codecMsg, decoder, categories, authManager.getToken()))
		{
			return codecMsg;
		} else
			close();
		return null;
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
		PooledMessage ans = null;
		PooledMessage sendMsg = bufferFactory.acquire();
		// header was filled by matchesHeader just above, so this is the message's own type.
		if (header.getMsgType() == 100005)
		{
			ans = codec.replyLogout(msg, sendMsg, decoder, header);
		} else if (header.getMsgType() == 100002 || header.getMsgType() == 100006)
		{
			// buildResponse acquires its own message, so sendMsg is not needed on this path.
			sendMsg.release();
			ans = buildResponse(msg, header);
			// buildResponse clears started on a rejection, so the logout goes out and the
			// connection closes.
			if (!started)// send logout message and close this connection.
			{
				super.sendMessage(ans);
				close();
				return true;
			}
		} else if (header.getMsgType() == 1201)// rebuild
		{
			PooledMessage rebuildMsg = codec.replyStatus(msg, sendMsg, decoder, header);
			// The status reply and the following logout are both sent, and true is returned
			// without checking either send.
			super.sendMessage(rebuildMsg);
			sendMsg = bufferFactory.acquire();
			codec.sendLogout(sendMsg, "Data rebuild request responded.");
			super.sendMessage(sendMsg);
			return true;
		} else if (header.getMsgType() == 2001)
		{
			ans = codec.forwardDecodedMessage(msg, sendMsg, decoder, header);
		} else
		{
			ans = codec.forwardMessage(msg, sendMsg, decoder, header);
		}
		return super.sendMessage(ans);
	}

	private PooledMessage buildResponse(PooledMessage msg, FrameHeader header)
	{
		ByteBuffer buffer = msg.getBuffer();
		// The result sits at offset 40: a 4-byte int where nonzero means rejection, followed by a
		// 24-byte reason read as a string.
		buffer.position(40);
		int reject = buffer.getInt();
		String logoutReason = ByteUtils.readString(buffer, 24);		
		msg.release();
		PooledMessage ans = bufferFactory.acquire();
		if (reject != 0)
		{
			codec.sendLogout(ans, logoutReason);
			started = false;
		} else
		{
			// An accepted result binds the session with a null name and answers with a logon
			// carrying a null category set.
			bindUri((String)null);
			codec.sendLogon(ans, (CategorySet)null);
		}
		return ans;
	}

	@Override
	public boolean configure(JSONObject configSection)
	{
		if (connection == null)
		{
			connection = ChannelFactory.createChannel(configSection.getString("uri"));
			// uri is stored only when the channel is first created, so later configure calls keep
			// the first value.
			uri = configSection.getString("uri");
		}
		if (connection == null)
			return false;
		if(configSection.has("params"))
		{
			JSONObject params = configSection.getJSONObject("params");
			heartbeatInterval = TimeUtils.secondsToMillis(params.optInt("heartbeatInt", 0));
			// The timeout is taken before the fallback, so heartbeatInt 0 leaves it at 0 while
			// heartbeats go every 3000 ms.
			timeoutMillis = 2 * heartbeatInterval;
			if (heartbeatInterval == 0)
			{
				heartbeatInterval = TimeUtils.secondsToMillis(3);
			}
			if (params.has("categoryList"))
			{
				categories = new CategorySet(params.getString("categoryList"), ",");
			} else
			{
				categories = new CategorySet(-1);
			}
			codec.setBeginString(params.optString("beginString","8=STEP.1.0.0"));
			codec.setTimestampPrecision(params.optString("timeformat", "second"));
			if(params.has("maxReqNum"))
			{
				// maxReqNum replaces the limiter; a non-integer value keeps the current limiter's
				// maxPerSecond as the limit.
				int maxReqNum = params.optInt("maxReqNum",requestLimiter.maxPerSecond);
				requestLimiter= new RequestRateLimiter(maxReqNum);
			}
			
		}else
		{
			// Without params: a 60000 ms timeout and a 30000 ms heartbeat, with the category set
			// left as it was.
			timeoutMillis = TimeUtils.secondsToMillis(60);
			heartbeatInterval = timeoutMillis / 2;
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
		
		// Heartbeats are sent through the superclass, so they skip the header dispatch in
		// sendMessage.
		if (now > lastWriteTime + heartbeatInterval)
		{
			PooledMessage heartbeat = bufferFactory.acquire();
			codec.writeHeartbeat(heartbeat);
			super.sendMessage(heartbeat);
		}
	}
	
	@Override
	public boolean open()
	{
		// The uri is checked before every open, so a reopened file output can take a freshly
		// parsed uri.
		revalidateUri();
		return super.open();
	}
	
	private void revalidateUri()
	{
		long curTime = TimeUtils.millisOfDay(System.currentTimeMillis());
		long lastTime = TimeUtils.millisOfDay(lastWriteTime);
		// A smaller millisecond-of-day now than at the last write means midnight has passed. For
		// example, a last write at 23:59:50 gives 86390000 and now at 00:00:05 gives 5000. A gap
		// of a day or more that ends at a later time of day does not meet this test.
		if(curTime < lastTime && connection instanceof FileOutChannel)
		{
			try 
			{
				URI newURI = ChannelFactory.parseUri(uri);
				LogQ.debug("cross day happened.current uri is:"+connection.getUri().toString()+". new uri is:"+newURI.toString());
				connection.setUri(newURI);
			} catch (Exception e) 
			{
				// A parse failure is only logged, and the current uri is kept.
				LogQ.debug(new LoggedException("StreamFactory.validateURI failed.configedURI:" + uri, e));
			}
		}
	}
}
