/*
 * Server-side session for a binary user protocol. Client requests enter through handleMessage,
 * which rate-limits them, checks the checksum and dispatches on a four-character marker to logon,
 * heartbeat, logout or rebuild handling. Upstream messages leave through sendMessage, which maps
 * each upstream message type to a protocol reply. requestParams is shared with
 * BinarySessionCallback, which encodes relayed data against the header sendMessage just matched.
 * Protocol errors always end in logout, which sends a notice and closes. configure sets the
 * heartbeat interval and timeout, and a client logon can override them.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.auth.AuthManager;
import com.rennetra.lddsidc.bitset.CategorySet;
import com.rennetra.lddsidc.ezei.MessageHandler;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.channel.ChannelFactory;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.protocol.UserProtocol;
import com.rennetra.lddsidc.ratelimit.RequestRateLimiter;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.utils.BufferReads;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class BinarySession2 extends AbstractSocketConnection
{
	protected UserProtocol binaryCodec = new UserProtocol();
	protected MessageHandler converter;
	/**
	 * Package-visible so BinarySessionCallback can read the header matched by the last sendMessage
	 * call.
	 */
	FrameHeader requestParams = new FrameHeader();

	private LddsCodec replyBuilder = new LddsCodec();
	/**
	 * Zero until configure or logon sets it; onTick compares it against the time since the last
	 * write.
	 */
	private int heartbeatInterval = 0;
	private CategorySet categories;

	public BinarySession2(Selector selector, MessagePool bufferFactory, ConnectionListener owner, SocketChannel channel)
	{
		super(selector, bufferFactory, owner, channel);
		protocol = binaryCodec;
		if (channel != null) onServerConnect(channel);
	}

	@Override
	protected PooledMessage handleMessage(PooledMessage request)
	{
		// Acquired before any check, so every logout path has a buffer for its notice.
		PooledMessage response = bufferFactory.acquire();
		// The limiter comes from the base class; configure may replace it when "maxReqNum" is
		// given.
		if (!requestLimiter.tryAcquire()) 
			return logout(request, response, 1, "request times exceeds limit");
		if (!binaryCodec.verifyChecksum(request))
			return logout(request, response, 1, "bad checksum");
		
		String messageType = binaryCodec.readMarker(request);
		if (messageType == null) 
		{
			return logout(request, response, 1, "invalid message type");
		}
		else
		{
			switch (messageType)
			{
			// U001 and U005 differ only in whether logon also reads a category list from the
			// request.
			case "U001":
				LogQ.debug("receive binary logon");
				if (!logon(request, response, false)) 
					return logout(request, response, 1, "invalid logon message");
				else 
					break;
			case "U005":
				LogQ.debug("receive binary logon_with_category");
				if (!logon(request, response, true)) 
					return logout(request, response, 1, "invalid logon message");
				
				break;
			// A heartbeat is answered at once with a ping, and null tells the caller that nothing
			// is left to send.
			case "U003":
				LogQ.debug("receive binary heartbeat");
				binaryCodec.buildPing(response);
				super.sendMessage(response);
				request.release();
				return null;
			case "U002":
				LogQ.debug("receive binary logout");
				return logout(request, response, 0, "");
			case "U004":
				LogQ.debug("receive binary rebuild");
				ByteBuffer buffer = request.getBuffer();
				// The payload starts after a 32-byte prefix plus the codec header. The check
				// requires five ints (20 bytes) beyond that, so with a header length of 8 the
				// offset is 40 and at least 60 bytes must remain.
				int payloadOffset = 32 + binaryCodec.getHeaderLength();
				if (payloadOffset < 0 || buffer.remaining() < payloadOffset + 5 * Integer.BYTES)
					return logout(request, response, 1, "invalid rebuild message");
				// Advances relative to the current position, not from zero.
				buffer.position(buffer.position() + payloadOffset);
				int command = buffer.getInt();
				int category = buffer.getInt();
				int sourceId = buffer.getInt();
				int startSeq = buffer.getInt();
				int endSeq = buffer.getInt();
				
				// The category, read second, goes first: it becomes the 1201 header's category.
				replyBuilder.writeIntsPacket(response, category, command, sourceId, startSeq, endSeq, AuthManager.getInstance().getToken());
				request.release();
				return response;
			default:
				return logout(request, response, 1, "invalid message type");
			}
			
			// Reached only after a successful logon; the logon reply written into response is
			// returned to the caller.
			request.release();
			return response;
		}
	}
	
	@Override
	public boolean sendMessage(PooledMessage request)
	{
		try 
		{
			// A header that does not match closes the whole session; the finally block still
			// releases the request.
			if (!BufferReads.matchesHeader(request, requestParams))
			{
	            close();
	            return false;
			}
			
			ByteBuffer inputBuffer = request.getBuffer();
			// Decompresses in place, so the type dispatch and the encoders below see plain data.
			if (requestParams.isCompressed()) 
				binaryCodec.decompressBody(inputBuffer, requestParams);
			
			PooledMessage convertBuffer = bufferFactory.acquire();
			switch (requestParams.getMsgType()) 
			{
				case 2001:
					binaryCodec.buildResponse(request, convertBuffer, requestParams);
				break;
				case 100002:
				// Upstream logon replies. If started is false after handling, the built logout
				// notice is sent and the session closes.
				case 100006:
					handleLogonResponse(request, convertBuffer);
					if (!started)
					{
						super.sendMessage(convertBuffer);
						close();
						return true;
					}
				break;
				// Sends two messages: the forwarded rebuild reply and then a notice with code 0.
				// convertBuffer is reacquired because the first buffer now belongs to the send.
				case 1201:
					binaryCodec.buildForward(request, convertBuffer, requestParams);
					super.sendMessage(convertBuffer);
					convertBuffer = bufferFactory.acquire();
					binaryCodec.buildNotice(convertBuffer, 0, "Data rebuild request responded.");
					super.sendMessage(convertBuffer);
					return true;
				// Answered with a notice carrying code 1 and no text.
				case 100005:
					binaryCodec.buildNotice(convertBuffer, 1, "");
				break;
				default: 
					convertBuffer = encodeResponse(request, convertBuffer);
				break;
			}
			
			// Only the default branch can yield null, when encodeResponse drops the message.
			if (convertBuffer == null) return false;
			
			return super.sendMessage(convertBuffer);
		} 
		finally 
		{
			request.release();
		}
	}
	
	public PooledMessage encodeResponse(PooledMessage sourceMessage,PooledMessage targetBuffer)
	{
		// Both buffers are rewound to zero, so the converter reads the whole source and writes
		// from the start.
		ByteBuffer outputBuffer = targetBuffer.getBuffer();
		outputBuffer.position(0);
		try 
		{
			ByteBuffer inputBuffer = sourceMessage.getBuffer();
			inputBuffer.position(0);
			converter.decode(inputBuffer, outputBuffer, binaryCodec.getSequenceCounter());
			
			// An output limit of 40 or less is treated as nothing to send. For example, a limit of
			// 40 is released and null is returned, while 41 is sent.
			if (outputBuffer.limit() <= 40)
			{
				targetBuffer.release();
				return null;
			} else {
				// Writes the final total length into the header and then rewinds the buffer so it
				// is sent from the beginning.
				requestParams.setLength(outputBuffer.limit());
		        requestParams.writeTo(outputBuffer);
		        outputBuffer.position(0);
			}
			
			return targetBuffer;
		} 
		catch (Exception ex)
		{
			// A failed conversion steps the shared sequence counter back by one.
			binaryCodec.getSequenceCounter().decrementAndGet();
			// parse failures are dropped without logging
			if (!(ex instanceof ParseException))
				LogQ.error(new LoggedException("ToBinary error", ex));
		}
		
		targetBuffer.release();
		return null;
	}
	
	@Override
	public boolean configure(JSONObject params)
	{
		try {
			// A channel is created from "uri" only when none exists; getString throws
			// JSONException when the key is missing, and configure then returns false.
			if (connection == null)
				connection = ChannelFactory.createChannel(params.getString("uri"));
			
			if (connection == null) return false;
			
			if (params.has("params")) 
			{
				params = params.getJSONObject("params");
				// The timeout is taken as twice the configured value before the 3-second default
				// applies. A missing heartbeatInt therefore leaves the timeout at 0 while the
				// heartbeat becomes 3 seconds.
				heartbeatInterval = TimeUtils.secondsToMillis(params.optInt("heartbeatInt", 0));
				timeoutMillis = heartbeatInterval * 2;
				if (heartbeatInterval <= 0) 
					
					heartbeatInterval = TimeUtils.secondsToMillis(3);
				
				// Without a list, the set is built from -1 instead of from named categories.
				if (params.has("categoryList")) 
					categories = new CategorySet(params.getString("categoryList"), ",");
				else 
					categories = new CategorySet(-1);
				
				if (params.has("maxReqNum")) 
				{
					// has() is already true here, so the current limit is used only when the value
					// is not an int.
					int maxReqNum = params.optInt("maxReqNum", requestLimiter.maxPerSecond);
					
					requestLimiter = new RequestRateLimiter(maxReqNum);
				}
			} 
			else 
			{
				// Without a "params" object, the timeout is 60 seconds converted by
				// secondsToMillis, and the heartbeat is half of it.
				timeoutMillis = TimeUtils.secondsToMillis(60);
				heartbeatInterval = timeoutMillis / 2;
			}
			
			// Rebuilt on every configure call and bound to this session.
			converter = new BinarySessionCallback(this);

			return true;
		} catch (JSONException ex) {
			LogQ.error("param do not exist, " + ex.getMessage());
		}

		return false;
	}

	@Override
	public void onTick(long offset)
	{
		super.onTick(offset);
		// Pings are sent only on an open, started session.
		if (!connection.isOpen() || !started) return;

		// Sends a ping once nothing has been written for longer than the interval. For example,
		// with lastWriteTime 1000 and an interval of 3000, the first ping goes out at an offset
		// above 4000.
		if (offset > lastWriteTime + heartbeatInterval) 
		{
			PooledMessage heartbeat = bufferFactory.acquire();
			binaryCodec.buildPing(heartbeat);
			super.sendMessage(heartbeat);
		}
	}

	public boolean logon(PooledMessage request, PooledMessage response, boolean extraCategory)
	{
		try
		{
			// The heartbeat the client asks for overrides the configured one. For example, 10
			// gives an interval from 10 seconds and a timeout twice that, while 0 or a negative
			// value gives 3 seconds and a timeout of 0.
			short heartBit = binaryCodec.readShortField(request);
			if (heartBit > 0) 
			{
				heartbeatInterval = TimeUtils.secondsToMillis(heartBit);
				timeoutMillis = 2 * heartbeatInterval;
			} 
			else 
			{
				heartbeatInterval = TimeUtils.secondsToMillis(3);
				timeoutMillis = 0;
			}
			
			ByteBuffer buffer = request.getBuffer();
			// The header is checked only after the heartbeat field has been read, so a short
			// request can fail in either place and return false.
			if (!binaryCodec.hasFullHeader(buffer)) return false;
			
			if (extraCategory) 
			{
				// The category count sits at a fixed offset, 74 bytes past the payload start.
				buffer.position(32 + binaryCodec.getHeaderLength() + 74);
				short count = buffer.getShort();
				// Rejects a count larger than the shorts left in the buffer. A negative count runs
				// no iterations and leaves categories unchanged.
				if (count > buffer.remaining() / Short.BYTES) return false;
				StringBuilder catStr = new StringBuilder();
				for (int i = 0; i < count; i++) 
					catStr.append(buffer.getShort()).append(',');
				
				if (catStr.length() > 0)
					categories = new CategorySet(catStr.toString(), ",");
			}
		} 
		catch (Exception ex)
		{
			return false;
		}

		// The logon reply carries the current categories, which are either configured or just
		// read, together with the token.
		replyBuilder.writeLongsPacket(response, null, categories, AuthManager.getInstance().getToken());
		bindUri(binaryCodec.readUserId(request));
		return true;
	}

	public PooledMessage logout(PooledMessage request, PooledMessage response, int sessionType, String info)
	{
		// A client-requested logout passes empty text, so only error logouts are logged.
		if (info.length() != 0) 
			LogQ.warn("send logout message, text content: " + info);
		
		// sessionType becomes the notice code: 1 for errors and 0 for a client logout.
		binaryCodec.buildNotice(response, sessionType, info);
		super.sendMessage(response);

		close();
		request.release();
		return null;
	}

	private PooledMessage handleLogonResponse(PooledMessage messageBuffer, PooledMessage messageBuffer2)
	{
		ByteBuffer message = messageBuffer.getBuffer();
		String txt;

		// Reads a 4-byte result code at offset 40, followed by a 24-byte text.
		message.position(40);
		int handback = message.getInt();
		txt = ByteUtils.readString(message, 24);

		// A nonzero code becomes a notice with code 1 and the upstream text, and it clears started
		// so sendMessage closes the session.
		if (handback != 0) 
		{
			binaryCodec.buildNotice(messageBuffer2, 1, txt);
			started = false;
		}
		else 
		{
			// On success, the sequence is reset and a login is built with the heartbeat converted
			// back to seconds and narrowed to a short.
			bindUri((String)null);
			binaryCodec.buildLogin(messageBuffer2, (short) TimeUtils.millisToSeconds(heartbeatInterval));
		}
		
		return messageBuffer2;
	}
	
	@Override
	protected void bindUri(String uri)
	{
		LogQ.debug(getClass().getName() + " clear.");
		// Every logon or successful upstream logon restarts outgoing numbering at zero before the
		// base binding runs.
		binaryCodec.getSequenceCounter().set(0);
		super.bindUri(uri);
	}
}
