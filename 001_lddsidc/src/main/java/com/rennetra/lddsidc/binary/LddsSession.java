/*
 * Runs one LDDS connection over SocketConnection. configure sets the transport and the heartbeat
 * and timeout values, and processIncoming screens received messages by header type. handleIncoming
 * checks outgoing messages and starts the session when a type 100002 message carries status 0.
 * onTimeout sends a heartbeat through handleIncoming once writes have been idle longer than
 * heartbeatInterval.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.protocol.MessageHeader;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.conversation.TimeoutTolerance;
import com.rennetra.lddsidc.transport.ChannelFactory;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.PositionalReader;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

public class LddsSession extends SocketConnection {
	private LddsCodec heartbeatEncoder;
	/**
	 * Reused for every header parse in both directions, so it holds only the latest message's
	 * header.
	 */
	private MessageHeader parsedHeader = new MessageHeader();
	/**
	 * Milliseconds; configure falls back to 3 seconds when it stays 0.
	 */
	private int heartbeatInterval = 0;

	public LddsSession(Selector selector, MessagePool bufferPool, SessionListener listener, SocketChannel channel) {
		super(selector, bufferPool, listener, channel);
		heartbeatEncoder = new LddsCodec();
		// The heartbeat codec also frames received bytes.
		parser = this.heartbeatEncoder;

		if (channel != null) {
			acceptChannel(channel);
		}
	}

	@Override
	public boolean configure(JSONObject config) {
		if (transport == null) {
			transport = ChannelFactory.create(config.getString("uri"));
		}

		if (transport == null) {
			return false;
		}

		if (config.has("params")) {
			JSONObject params = config.getJSONObject("params");
			heartbeatInterval = TimeUtils.secondsToMillis(params.optInt("heartbeatInt", 0));
			// With heartbeatInt absent this default is 0, because the 3-second fallback is applied
			// only further down.
			timeout = TimeUtils.secondsToMillis(params.optInt("timeout", heartbeatInterval * 2 / 1000));
			timeoutChecker = new TimeoutTolerance(TimeUtils.secondsToMillis(params.optInt("tolerantTime", 0)));
			enabled = params.optBoolean("sendHeartBt", true);
		} else {
			timeout = TimeUtils.secondsToMillis(60);
		}

		if (heartbeatInterval == 0) {
			heartbeatInterval = TimeUtils.secondsToMillis(3);
		}
		return true;
	}

	/**
	 * 内容正确性检查
	 */
	@Override
	protected PooledMessage processIncoming(PooledMessage msg) {
		if (!PositionalReader.readHeader(msg, parsedHeader)) {
			LogQ.debug("receive illegal ldds message");
			msg.release();
			close();
			return null;
		}

		switch (parsedHeader.getMsgType()) {
			case 1201:
			case 100001:
			case 100002:
				return msg;
			// Type 100003 is released without closing the session.
			case 100003:
				msg.release();
				return null;
			default: // unknown
				LogQ.debug("receive unknown type ldds message");
				msg.release();
				close();
				return null;
		}
	}

	@Override
	public boolean handleIncoming(PooledMessage msg) {
		if (!PositionalReader.readHeader(msg, parsedHeader)) {
			LogQ.debug("send illegal ldds message");
			msg.release();
			close();
			return false;
		}

		if (parsedHeader.getMsgType() == 1201) {
			super.handleIncoming(msg);
			return true;
		} else if (parsedHeader.getMsgType() == 100002) {
			ByteBuffer buffer = msg.getByteBuffer();
			// Offset 40 holds a status int followed by a 24-byte string. Position is reset to 0
			// afterwards so the superclass sees the whole message.
			buffer.position(40);
			int status = buffer.getInt();
			String text = ByteUtils.readString(buffer, 24);
			if (status == 0) {
				startSession(text);
			}
			buffer.position(0);
		}
		return super.handleIncoming(msg);
	}
	
	@Override
	public void onTimeout(long tm) {
		super.onTimeout(tm);

		if (!transport.isOpen() || !active || !transport.isConnected()) {
			return;
		}

		// A heartbeat is also sent when tm is earlier than lastWriteTime. With lastWriteTime 10000
		// and interval 3000, one is sent at tm 13001 but not at 13000.
		if (enabled && (tm > lastWriteTime + heartbeatInterval || tm < lastWriteTime)) {
			PooledMessage msg = bufferPool.allocate();
			heartbeatEncoder.writeHeartbeat(msg);
			handleIncoming(msg);
		}
	}
}
