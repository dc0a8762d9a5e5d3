/*
 * Runs a client session in the binary protocol: configure builds the channel and codec from JSON,
 * onConnected sends a login request carrying the heartbeat in whole seconds, and onTick sends
 * keep-alives at that interval. Incoming logon, heartbeat and logout frames are consumed and
 * released. Every other frame is stamped in place with a record header holding the configured
 * category and message type, a running sequence number, the buffer length and the millisecond of
 * the day, then passed on. configure must run first, since it creates the codec the other methods
 * call.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.channel.ChannelFactory;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.protocol.ShBinaryCodec;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;

import org.json.JSONObject;

/**
 * A connection that logs on with the binary protocol, maintains a heartbeat and stamps data messages with a record header.
 */
public class BinarySession extends AbstractConnectSession {

	ShBinaryCodec binaryMessage;
	int heartbeatMillis = 3000;
	int category = 0;
	int messageType = 0;
	/**
	 * Counts stamped data frames and is pre-incremented, so the first frame carries 1.
	 */
	int sequence = 0;
	/**
	 * Zero means no keep-alive has been sent yet, so the first tick sends one at once.
	 */
	long lastHeartbeatTime = 0;
	FrameHeader recordHeader = new FrameHeader();

	public BinarySession(Selector selector, MessagePool pool, ConnectionListener listener) {
		super(selector, pool, listener);
	}

	@Override
	protected void onConnected() {
		PooledMessage msg = this.bufferFactory.acquire();
		// Integer division truncates: 3000 ms gives 3, and 2500 ms gives 2.
		this.binaryMessage.writeLoginRequest(msg, (short) (this.heartbeatMillis / 1000));
		this.sendMessage(msg);
	}

	@Override
	protected PooledMessage handleMessage(PooledMessage msg) {
		switch (this.binaryMessage.getCommandTag(msg)) {
		case "S001":
			LogQ.info("receive binary logon");
			bindUri(this.binaryMessage.getSender(msg));
			break;
		case "S003":
			LogQ.debug("receive binary heartbeat");
			// not answered: onTick sends ours, and a server that answers S003 (EZEITOBIN) would ping-pong
			break;
		case "S002":
			LogQ.info("receive binary logout");
			break;
		default:
			ByteBuffer bb = msg.getBuffer();
			this.recordHeader.initHeader(this.messageType);
			this.recordHeader.setCategory(this.category);
			this.recordHeader.setSequence(++this.sequence);
			// The length is taken from the limit before the header is written into the same
			// buffer.
			this.recordHeader.setLength(bb.limit());
			this.recordHeader.setTimestamp(TimeUtils.millisOfDay(System.currentTimeMillis()));
			this.recordHeader.writeTo(bb);
			// Rewinds so whoever consumes the returned frame reads it from the start.
			bb.position(0);
			return msg;
		}
		msg.release();
		return null;
	}

	@Override
	public boolean configure(JSONObject params) {
		if (this.connection == null)
			this.connection = ChannelFactory.createChannel(params.getString("uri"));
		if (this.connection == null)
			return false;
		JSONObject scanParams = params.getJSONObject("params");
		String senderID = scanParams.optString("senderID", "VSS");
		String targetID = scanParams.optString("targetID", "MDGW");
		String appVerID = scanParams.optString("appVerID", "0.33");
		this.category = scanParams.optInt("category", 54);
		this.messageType = scanParams.optInt("messageType", 5401);
		this.heartbeatMillis = TimeUtils.secondsToMillis(scanParams.optInt("heartbeatInt", 3));
		// Two heartbeat intervals without traffic count as a timeout; the default 3 s gives 6000
		// ms.
		this.timeoutMillis = this.heartbeatMillis * 2;
		this.binaryMessage = new ShBinaryCodec(senderID, targetID, appVerID);
		this.protocol = binaryMessage;
		return true;
	}

	public void sendHeartbeat() {
		PooledMessage msg = this.bufferFactory.acquire();

		this.binaryMessage.writeKeepAlive(msg);
		super.sendMessage(msg);
	}

	@Override
	public void onTick(long now) {
		long now1 = System.currentTimeMillis();
		// With 3000 ms and a last send at t, the next keep-alive goes on the first tick after
		// t+3000.
		if (this.lastHeartbeatTime == 0 || now1 - this.lastHeartbeatTime > this.heartbeatMillis) {
			sendHeartbeat();
			this.lastHeartbeatTime = now1;
		}
		super.onTick(now);
	}
}
