/*
 * Runs an LDDS socket session, either wrapping a channel handed to the constructor or one created
 * from the configured URI. An incoming frame with a parsable header is passed on for types 1201,
 * 100001, 100002 and 100006, or dropped quietly for 100003. Any other type, or an unparsable
 * header, releases it and closes the session. Outgoing frames get the same header check, and a
 * 100002 or 100006 frame whose int at offset 40 is zero binds the URI to the 24-byte string after
 * it. onTick sends an LDDS heartbeat once nothing has been written for heartbeatInterval.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.channel.ChannelFactory;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.timeout.TimeoutTolerance;
import com.rennetra.lddsidc.utils.BufferReads;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

/**
 * A connection over an NIO socket channel that checks LDDS messages and maintains a heartbeat.
 */
public class HeartbeatSession extends AbstractSocketConnection {

	private LddsCodec messageBuilder;
	private FrameHeader header = new FrameHeader();
	/**
	 * Milliseconds between heartbeats; configure turns 0 into 3000.
	 */
	private int heartbeatInterval = 0;

	public HeartbeatSession(Selector selector, MessagePool pool, ConnectionListener listener, SocketChannel c) {
		super(selector, pool, listener, c);
		this.messageBuilder = new LddsCodec();
		this.protocol = this.messageBuilder;
		if (c != null)
			onServerConnect(c);
	}

	@Override
	public boolean configure(JSONObject params) {
		if (this.connection == null)
			this.connection = ChannelFactory.createChannel(params.getString("uri"));
		if (this.connection == null)
			return false;
		if (params.has("params")) {
			JSONObject scanParams = params.getJSONObject("params");
			this.heartbeatInterval = TimeUtils.secondsToMillis(scanParams.optInt("heartbeatInt", 0));
			// The default is derived from the heartbeat: heartbeatInt 5 gives 5000 ms, then
			// 5000*2/1000 = 10 s, so 10000 ms; without heartbeatInt it comes out 0.
			this.timeoutMillis = TimeUtils.secondsToMillis(scanParams.optInt("timeout", heartbeatInterval * 2 / 1000));
			this.timeoutChecker = new TimeoutTolerance(TimeUtils.secondsToMillis(scanParams.optInt("tolerantTime", 0)));
			this.enabled = scanParams.optBoolean("sendHeartBt", true);
		} else {
			this.timeoutMillis = TimeUtils.secondsToMillis(60);
		}
		// Runs after the timeout is set, so a missing heartbeatInt leaves the timeout at 0 unless
		// given, while heartbeats still go every 3000 ms.
		if (this.heartbeatInterval == 0)
			this.heartbeatInterval = TimeUtils.secondsToMillis(3);
		return true;
	}

	@Override
	protected PooledMessage handleMessage(PooledMessage msg) {
		if (!BufferReads.matchesHeader(msg, this.header)) {
			LogQ.debug("receive illegal ldds message");
			msg.release();
			// The frame is released before closing, so the caller receives null and holds nothing.
			close();
			return null;
		}
		switch (this.header.getMsgType()) {
		case 1201:
		case 100001:
		case 100002:
		case 100006:
			return msg;
		case 100003:
			msg.release();
			return null;
		default:
			LogQ.debug("receive unknown type ldds message");
			msg.release();
			close();
			return null;
		}
	}

	@Override
	public boolean sendMessage(PooledMessage msg) {
		if (!BufferReads.matchesHeader(msg, this.header)) {
			LogQ.debug("send illegal ldds message");
			msg.release();
			close();
			return false;
		}
		if (this.header.getMsgType() == 1201) {
			super.sendMessage(msg);
			return true;
		}
		if (this.header.getMsgType() == 100002 || this.header.getMsgType() == 100006) {
			ByteBuffer bb = msg.getBuffer();
			// Reads a 4-byte int at offset 40 and the 24-byte string after it, then rewinds so the
			// send starts at byte 0.
			bb.position(40);
			int errorCode = bb.getInt();
			String errorMsg = ByteUtils.readString(bb, 24);
			if (errorCode == 0)
				bindUri(errorMsg);
			bb.position(0);
		}
		return super.sendMessage(msg);
	}

	@Override
	public void onTick(long now) {
		super.onTick(now);
		if (this.connection.isOpen()) {
			if (this.started && this.connection.isConnected()) {
				// The now < lastWriteTime test also fires after the clock moves backwards, so such
				// a jump cannot hold off heartbeats.
				if (enabled && (now > this.lastWriteTime + this.heartbeatInterval || now < this.lastWriteTime)) {
					PooledMessage msg = this.bufferFactory.acquire();
					this.messageBuilder.writeHeartbeat(msg);
					// Goes through this class's sendMessage, so the heartbeat is header-checked
					// like any other frame.
					sendMessage(msg);
				}
			}
		}
	}
}
