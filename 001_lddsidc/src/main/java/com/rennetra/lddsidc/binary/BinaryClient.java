/*
 * Client side of the upstream binary link. configure builds the codec from the JSON params, and
 * sendLogon runs once connected. Timer ticks send heartbeats. Incoming S001 and S002 messages are
 * logged and released, and S003 is answered with a heartbeat. Any other message gets its header
 * rewritten with the configured type, category, a running sequence and the current time, then goes
 * to the caller. configure must run first, because header stays null until then.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.protocol.MessageHeader;
import com.rennetra.lddsidc.protocol.ShMessageCodec;
import com.rennetra.lddsidc.transport.ChannelFactory;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;

import org.json.JSONObject;

/**
 * 实现上联的二进制
 */
public class BinaryClient extends ClientBase {
	/**
	 * 上联二进制编解码
	 */
	ShMessageCodec header;

	/**
	 * 上联心跳间隔
	 */
	int heartbeatIntervalMs = 3 * 1000;
	/**
	 * 数据常规应答的消息种类
	 */
	int category = 0;
	/**
	 * 数据常规应答的消息类型
	 */
	int msgType = 0;
	/**
	 * 记录下联序号
	 */
	int sequenceNumber = 0;
	/**
	 * 最近心跳时间
	 */
	long lastHeartbeatTime = 0;

	MessageHeader messageHeader = new MessageHeader();

	public BinaryClient(Selector selector, MessagePool messagePool, SessionListener listener) {
		super(selector, messagePool, listener);
	}

	/**
	 * 发送上联二进制登录. 连接完成后由onConnect调用.
	 */
	@Override
	protected void sendLogon() {
		var msg = bufferPool.allocate();
		header.writeLogin(msg, (short) (heartbeatIntervalMs / 1000));
		// The logon leaves through the inherited handleIncoming, the same path sendHeartbeat uses.
		handleIncoming(msg);
	}

	/**
	 * 关键是识别上联应答还是常规应答.识别的依据是电文type. S001是登录应答, S002是登出应答, S003是心跳.
	 */
	@Override
	protected PooledMessage processIncoming(PooledMessage msg) {
		switch (header.readType(msg)) {
			case "S001":
				LogQ.info("receive binary logon");
				break;
			case "S003":
				LogQ.debug("receive binary heartbeat");
				sendHeartbeat();
				break;// 心跳.
			case "S002":
				LogQ.info("receive binary logout");
				break;
			default:
				ByteBuffer bb = msg.getByteBuffer();
				messageHeader.reset(msgType);
				messageHeader.setCategory(category);
				// The sequence is pre-incremented, so the first data message carries 1, and
				// nothing in this class resets the counter.
				messageHeader.setSequence(++sequenceNumber);
				messageHeader.length(bb.limit());
				messageHeader.setTimestamp(TimeUtils.toDayMillis(System.currentTimeMillis()));
				messageHeader.writeTo(bb);
				// Rewinding to 0 lets the caller read the rewritten message from its start.
				// Ownership passes to the caller, while the other branches release the message
				// themselves.
				bb.position(0);
				return msg;
		}
		msg.release();
		return null;

	}

	@Override
	public boolean configure(JSONObject jo) {
		// 与服务器的连接.
		if (transport == null) {
			transport = ChannelFactory.create(jo.getString("uri"));
		}
		if (transport == null) {
			return false;
		}

		JSONObject p = jo.getJSONObject("params");
		var sender = p.optString("senderID", "VSS");
		var target = p.optString("targetID", "MDGW");
		var appVer = p.optString("appVerID", "0.33");
		category = p.optInt("category", 0x36);
		msgType = p.optInt("messageType", 5401);
		heartbeatIntervalMs = TimeUtils.secondsToMillis(p.optInt("heartbeatInt", 3));
		// The session timeout is twice the heartbeat interval, so with the default heartbeatInt of
		// 3 it spans two heartbeat periods.
		timeout = 2 * heartbeatIntervalMs;

		header = new ShMessageCodec(sender, target, appVer);
		// The same codec both frames the incoming byte stream and builds logon and heartbeat
		// messages.
		parser = header;
		return true;
	}

	// 发送心跳
	public void sendHeartbeat() {
		var msg = bufferPool.allocate();
		header.writeHeartbeat(msg);
		super.handleIncoming(msg);
	}

	/**
	 * onTimeout. 除了通知会话和读缓冲时间，就是处理发送心跳.
	 */
	@Override
	public void onTimeout(long ms) {
		var nms = System.currentTimeMillis();
		// A heartbeat goes out on the first tick, and after that whenever more than
		// heartbeatIntervalMs of wall-clock time has passed. The ms argument plays no part in this
		// check.
		if (lastHeartbeatTime == 0 || nms - lastHeartbeatTime > heartbeatIntervalMs) {
			// 发送心跳。
			sendHeartbeat();
			lastHeartbeatTime = nms;
		}
		super.onTimeout(ms);
	}

}
