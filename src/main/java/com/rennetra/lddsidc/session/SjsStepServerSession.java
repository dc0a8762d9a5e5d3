/*
 * Serves the acceptor side of a FIXT link. It answers an inbound logon with its own logon, closes
 * on logout, reject or any unrecognised message type, and passes "UA002" rebuild requests through
 * RealtimeCodec. Outbound traffic enters sendMessage as framed messages: the frame header is
 * checked, compressed bodies are inflated, and each frame is expanded into one or more FIXT
 * messages with consecutive sequence numbers. nextSeqNum is the one counter shared by the logon
 * reply, outbound data, logout replies and heartbeats.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.channel.ChannelFactory;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.protocol.RealtimeCodec;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.utils.BufferReads;
import com.rennetra.lddsidc.utils.CompressionUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SjsStepServerSession extends AbstractSocketConnection
{
	private RealtimeCodec codec;
	private FrameHeader header = new FrameHeader();
	private int category = 24;
	private int heartbeatInterval = 0;
	private String username;
	private int nextSeqNum = 0;
	private String defaultApplVerId;
	public SjsStepServerSession(Selector selector, MessagePool messagePool, ConnectionListener listener, SocketChannel channel)
	{
		super(selector, messagePool, listener, channel);
		codec = new RealtimeCodec("8=FIXT.1.1","VSS");
		protocol = codec;
		// A non-null channel is an already accepted socket, so connection handling starts during
		// construction.
		if(channel != null)
		{
			onServerConnect(channel);
		}
		
	}

	@Override
	protected PooledMessage handleMessage(PooledMessage msg)
	{
		// A null decode closes the session; tag 35 below is the FIX message type.
		HashMap<Integer, String> lastMsg = (HashMap<Integer, String>) codec.decodeMessage(msg);
		if(lastMsg == null)
		{
			close();
			msg.release();
			LogQ.info("decode sjsstep message error");
			return null;
		}		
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
				LogQ.info("recv Reject"+lastMsg);
				return null;
			}			
			if(msgType.equals("A"))
			{			
				if(lastMsg.containsKey(141))
				{
					if(((String)lastMsg.get(141)).equals("true"))
					{
						nextSeqNum = 1;
					}
				}else if(lastMsg.containsKey(789)){
					// Tag 789 from the client becomes the next number this side sends.
					nextSeqNum = Integer.valueOf((String)lastMsg.get(789));
				}else
				{
					nextSeqNum = 1;
				}
				if(lastMsg.containsKey(108))
				{
					// Unlike the client session, tag 108 is not doubled here: 108=30 gives a 30000
					// ms timeout, and the logon reply then advertises 30000 / 2000 = 15 seconds.
					timeoutMillis = TimeUtils.secondsToMillis(Integer.valueOf((String)lastMsg.get(108)));
				}				
				msg.release();
				String uriName;
				// Tag 49 is the peer's SenderCompID; when it is absent, the configured username
				// becomes the bound name.
				if(lastMsg.containsKey(49))
				{
					uriName = (String)lastMsg.get(49);					
				}else
				{					
					uriName = username;
				}				
				PooledMessage msgLogon = bufferFactory.acquire();				
				codec.sendLogonReset(msgLogon,username,uriName,nextSeqNum, timeoutMillis / (2 * 1000),defaultApplVerId);		
				nextSeqNum++;
				// If the logon reply cannot be sent, the name is never bound.
				if (!super.sendMessage(msgLogon))
					return null;
				bindUri(uriName);
				LogQ.info("recv logon:"+lastMsg);
				return null;
			}
			if(msgType.equals("0"))
			{
				msg.release();
				return null;
			}
			// Rebuild requests are converted with the configured category and with zero for
			// message type and source id.
			if (msgType.equals("UA002"))// rebuild
			{
				PooledMessage codecMsg = bufferFactory.acquire();
				if (codec.parseRealtimeMessage(msg, codecMsg, category, 0, 0))
				{
					return codecMsg;
				} else
				{
					close();
					LogQ.info("receive rebuild sjsstep message error:"+lastMsg);
				}
				return null;
			}		
		}			
		// Messages without tag 35, or with any type not handled above, end the session.
		msg.release();
		close();
		LogQ.info("receive unknown type sjsstep message:"+lastMsg);
		return null;		
	}

	
	@Override
	public boolean sendMessage(PooledMessage msg)
	{
		// header is a reused field filled in by matchesHeader, so the checks below read this
		// message's own header.
		if (!BufferReads.matchesHeader(msg, header))
		{
			msg.release();
			close();
			LogQ.info("recv not ldds message");
			return false;
		}
		
		// The logout reply takes the next sequence number and is sent straight out,
		// without the parsing path.
		if(header.getMsgType() == 100005)
		{
			PooledMessage recvMsg = bufferFactory.acquire();
			codec.replyLogout(msg,recvMsg,nextSeqNum++);
			return super.sendMessage(recvMsg);
		}
		
		if(header.isCompressed())
		{
			ByteBuffer buf = msg.getBuffer();
			int frameLength = header.getLength();
			// A frame shorter than 40 bytes or longer than the buffer is rejected; exactly 40
			// yields an empty body.
			if (frameLength < 40 || frameLength > buf.limit())
			{
				msg.release();
				close();
				LogQ.info("invalid ldds frame length for sjs data:" + frameLength);
				return false;
			}
			// The body is copied out first because msg is released right after.
			byte[] body = new byte[frameLength - 40];
			buf.position(40);
			buf.get(body);
			msg.release();
			
			PooledMessage uncompressMsg = bufferFactory.acquire();
			header.setCompressed(false);
			ByteBuffer newbuf = uncompressMsg.getBuffer();
			newbuf.position(40);			
			// If decompression returns null, the frame is dropped but the connection stays open.
			body = CompressionUtils.decompress(body);
			if(body != null)
			{								
				// The header is rewritten as uncompressed, with its length set to body plus 40: a
				// 1000-byte inflated body gives 1040.
				header.setLength(body.length + 40);
				header.writeTo(newbuf);
				newbuf.put(body);
				newbuf.flip();
				body = null;
				// parseRealtimeMessages gets nextSeqNum as the first number to assign, and
				// dispatchAll then advances the counter once per produced message.
				return dispatchAll(codec.parseRealtimeMessages(uncompressMsg,bufferFactory,nextSeqNum));
			}else
			{
				uncompressMsg.release();
				LogQ.info("ldds decompress error for sjs data");
				return false;
			}
		}
		return dispatchAll(codec.parseRealtimeMessages(msg,bufferFactory,nextSeqNum));
	}
	
	private boolean dispatchAll(List<PooledMessage> ans)
	{
		// A null list from the codec sends nothing and reports failure; an empty list reports
		// success.
		if(ans == null)
		{
			return false;
		}
		for (PooledMessage pooledMessage : ans)
		{
			nextSeqNum++;			
			// The superclass send is used, so produced messages skip this class's header check.
			super.sendMessage(pooledMessage);
		}
		return true;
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
		if(configSection.has("params"))
		{
			JSONObject params = configSection.getJSONObject("params");
			// The timeout is computed before the fallback, so heartbeatInt 0 leaves it at 0 while
			// heartbeats still go every 6000 ms.
			heartbeatInterval = TimeUtils.secondsToMillis(params.optInt("heartbeatInt", 0));
			timeoutMillis = 2 * heartbeatInterval;
			if (heartbeatInterval == 0)
			{
				heartbeatInterval = TimeUtils.secondsToMillis(6);
			}
			category = params.optInt("category", 24);
			codec.setBeginString(params.optString("beginString","8=FIXT.1.1"));
			username = params.optString("username");	
			defaultApplVerId = params.optString("defaultApplVerID","9");
		}else
		{
			// Without params the session uses a 60000 ms timeout and a 30000 ms heartbeat.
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
		
		// Heartbeats go out whenever nothing has been written for longer than heartbeatInterval,
		// whether or not the connection is a stream.
		if (now > lastWriteTime + heartbeatInterval)
		{
			PooledMessage heartbeat = bufferFactory.acquire();
			codec.sendHeartbeat(heartbeat, nextSeqNum);
			nextSeqNum++;
			super.sendMessage(heartbeat);
		}
	}
}
