/*
 * Runs one side of the binary Ezei link. configure builds the channel and heartbeat settings, and
 * handleMessage dispatches each inbound frame by the type string at its start. The reply helpers
 * rewrite the received buffer in place with a frame from BaseProtocol before sending it.
 * sendMessage is overridden so that each buffer whose header matches is cut down to its payload,
 * with compressed payloads inflated into a new pooled buffer. onTick adds a periodic heartbeat,
 * and all built frames draw on one nextSeq counter that open resets to 1.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.channel.ChannelFactory;
import com.rennetra.lddsidc.protocol.BaseProtocol;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.utils.BufferReads;
import com.rennetra.lddsidc.utils.CompressionUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

public class EzeiBinSession extends AbstractSocketConnection {
	private BaseProtocol codec;
	private int heartbeatInterval = 0;
	/**
	 * Sequence number for the next frame built here; every builder call post-increments it, so
	 * replies and heartbeats share one ascending series.
	 */
	private long nextSeq = 1;
	
	private FrameHeader header;
	public EzeiBinSession (Selector selector, MessagePool bufferFactory, ConnectionListener listener, SocketChannel channel) {
		super(selector, bufferFactory, listener, channel);
		this.header = new FrameHeader();
		this.codec = new BaseProtocol();
		this.protocol = codec;
		// An already accepted channel is wired up at once; with null, configure creates the
		// channel later from the uri.
		if (channel != null)
			this.onServerConnect(channel);
	}
	@Override
	public boolean configure(JSONObject config) {
		if (connection == null)
			connection = ChannelFactory.createChannel(config.getString("uri"));
		if (connection == null)
			return false;
		
		if (config.has("params")) {
			JSONObject obj = config.getJSONObject("params");
			// heartbeatInt is in seconds with a default of 5; sendHeartBt, default true, switches
			// the periodic heartbeat in onTick on or off.
			heartbeatInterval = TimeUtils.secondsToMillis(obj.optInt("heartbeatInt", 5));
			timeoutMillis = heartbeatInterval * 2;
			enabled = obj.optBoolean("sendHeartBt", true);
		} else {
			timeoutMillis = TimeUtils.secondsToMillis(60);
		}
		// Without params heartbeatInterval stays 0, and a configured 0 also lands here; either way
		// the heartbeat is switched off.
		if (heartbeatInterval == 0)
			enabled = false;
		return true;
	}
	@Override
	protected PooledMessage handleMessage(PooledMessage message) {
    	String msgType = BufferReads.readStringAt(message, 0, 4, 4);
    	LogQ.debug("receive client msgType=" + msgType);
    	// Every branch returns null: the reply helpers hand the buffer to sendMessage, and the
    	// remaining types fall through to the release below.
    	switch (msgType) {
    	case "S001":
    		// A logon first binds the session id, then the same buffer is sent back unchanged.
    		bindUri(this.sessionId);
    		return sendLogonReply(message);
    	case "S102":
    	case "S201":
    	case "FT002":
    	case "M002":
		case "S302":
		case "S003":
		case "S303":
		case "T101":
		case "F101":
		case "F102":
		case "F002":
			break;
    	case "S301":
    		LogQ.debug("receive ezei heartbeat");
    		break;
    	case "S002":
    		return sendStatusReply(message);
    	case "S101":
    		return sendHeartbeat(message);
    	case "M001":
    		return sendSequenceReply(message);
    	default:
    		LogQ.warn("receive ezei msgType error:" + msgType);
		}
		message.release();
		return null;
	}
	
	private PooledMessage sendLogonReply(PooledMessage message) {
		LogQ.info("receive s001.");
		sendMessage(message);
		return null;
	}
	
	private PooledMessage sendSequenceReply(PooledMessage message) {
		LogQ.info("receive M002.");
		ByteBuffer buf = message.getBuffer();
		// The incoming buffer is reused: clear discards the request, the built frame is copied in,
		// and flip makes it readable for sending.
		buf.clear();
		buf.put(codec.buildQuery(nextSeq++));
		buf.flip();
		sendMessage(message);
		return null;
	}
	
	@Override
	public boolean open() {
		nextSeq = 1;
		return super.open();
	}

	private PooledMessage sendHeartbeat(PooledMessage message) {
		LogQ.info("receive s101.");
		ByteBuffer buf = message.getBuffer();
		buf.clear();
		// The interval goes out in whole seconds, e.g. 5000 ms becomes 5.
		buf.put(codec.buildStatusQuery(heartbeatInterval / 1000, nextSeq++));
		buf.flip();
		sendMessage(message);
		return null;
	}

	private PooledMessage sendStatusReply(PooledMessage message) {
		LogQ.info("receive s002 response.");
		ByteBuffer buf = message.getBuffer();
		buf.clear();
		byte[] statusData = new byte[0];
		buf.put(codec.buildControl((byte) 0, statusData, nextSeq++));
		buf.flip();
		sendMessage(message);
		return null;
	}
	@Override
	public boolean sendMessage(PooledMessage message) {
		if (!BufferReads.matchesHeader(message, header)) 
			return super.sendMessage(message);
		// compressed payloads are inflated into a fresh buffer, without the 40-byte header
		if (header.isCompressed()) {
			ByteBuffer buf = message.getBuffer();
			int length = header.getLength();
			// The header length includes the 40 header bytes; e.g. a length of 140, with a limit
			// of at least 140, yields 100 compressed bytes.
			if (length < 40 || length > buf.limit()) {
				message.release();
				LogQ.info("ldds frame length error for ezei data");
				return false;
			}
			byte[] bytes = new byte[length - 40];
			buf.position(40);
			buf.get(bytes);
			// The original buffer is released as soon as the payload is copied out, so it must not
			// be touched afterward.
			message.release();

			PooledMessage responce = this.bufferFactory.acquire();
			buf = responce.getBuffer();
			bytes = CompressionUtils.decompress(bytes);
			// A null from decompress, or a payload larger than the new buffer's space after a
			// header, rejects the frame.
			if (bytes != null && bytes.length <= buf.capacity() - 40) {
				// Only the inflated payload is sent, from offset 0: EzEI peers take no LDDS header.
				buf.clear();
				buf.put(bytes);
				buf.flip();
				bytes = null;
				return super.sendMessage(responce);
			} else {
				responce.release();
				LogQ.info("ldds decompress error for ezei data");
				return false;
			}
		} else {
			// Uncompressed frames are sent without the header too: the payload is copied to offset 0
			// of a fresh buffer, since the upstream message may be shared with other sessions.
			PooledMessage payload = this.bufferFactory.acquire();
			ByteBuffer src = message.getBuffer();
			src.position(40);
			payload.getBuffer().put(src).flip();
			message.release();
			return super.sendMessage(payload);
		}
	}

	@Override
	public void onTick(long currentTime) {
		super.onTick(currentTime);
		if (!connection.isOpen() || !started)
			return;
		if (!connection.isStream())
			return;
		// The second test fires a heartbeat when the clock has moved behind lastWriteTime, rather
		// than waiting for the interval to pass again.
		if (enabled && (currentTime > lastWriteTime + heartbeatInterval || currentTime < lastWriteTime)) {
            PooledMessage msg = this.bufferFactory.acquire();
            ByteBuffer buf = msg.getBuffer();
            ByteBuffer hbt = codec.buildAck(0, (short) 1, nextSeq++);
            buf.clear();
            buf.put(hbt);
            buf.flip();
			this.sendMessage(msg);
		}
	}
}
