/*
 * Client session that logs on with an SJS packet and then frames incoming data. Once connected,
 * onConnected sends a logon carrying the comp ids, password, heartbeat in seconds and version.
 * handleMessage sorts replies by logonCodec's result code: 1 means logon accepted, 2 means logout
 * and closes, 3 is a heartbeat and is dropped, and anything else gets a FrameHeader with the next
 * sequence number. onTick sends a status packet when nothing has been written for half the
 * timeout.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.logger.LogQ;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;

import org.json.JSONObject;

import com.rennetra.lddsidc.channel.ChannelFactory;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.protocol.SjsCodec;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.utils.TimeUtils;

public class SessionConnection extends AbstractConnectSession {

	private SjsCodec logonCodec;
	private FrameHeader headerWriter = new FrameHeader();
	private String senderCompId;
	private String targetCompId;
	private String password;
	private String defaultApplVerId;
	private int category = 0;
	private int messageType = 0;
	private int sequence = 0;
	private int sourceId = 0;
	private String transferMessage = null;
	private boolean outgoing = false;// 用于打印SJS消息类型

	public SessionConnection(Selector selector, MessagePool bufferFactory,
			ConnectionListener owner) {
		super(selector, bufferFactory, owner);
		this.logonCodec = new SjsCodec();
		this.protocol = this.logonCodec;
	}

	@Override
	protected void onConnected() {
		PooledMessage message = this.bufferFactory.acquire();
		this.logonCodec.writeSjsPacket(message, senderCompId, targetCompId,
				this.timeoutMillis / 2000, password, defaultApplVerId);
		sendMessage(message);
	}

	@Override
	protected PooledMessage handleMessage(PooledMessage message) {
		int resultCode = this.logonCodec.getResultCode(message);
		if (resultCode == 1) {
			message.release();
			// On logon acceptance the sequence restarts and the URI is bound to senderCompId.
			sequence = 0;
			bindUri(this.senderCompId);
			// The configured transfer message is sent only when messageType is 390094; if it
			// cannot be written, the session closes.
			if (this.transferMessage != null && messageType == 390094) {
				PooledMessage tranferMessage = bufferFactory.acquire();
				if (this.logonCodec.writeRawString(tranferMessage,
						transferMessage)) {
					this.sendMessage(tranferMessage);
				} else {
					tranferMessage.release();
					close();
					LogQ.info("tranferMessage error");
				}
			}
			return null;
		} else if (resultCode == 2) {
			message.release();
			LogQ.debug("logout ,close connection");
			this.close();
			return null;
		} else if (resultCode == 3) {
			LogQ.debug("receive sjsv5 heartbeat");
			message.release();
			return null;
		}
		if (this.outgoing) {
			this.logonCodec.logMessageType(message);
		}
		// 如果是转发消息则是消息类型替换
		if (resultCode == 390094) {
			this.headerWriter.initHeader(1201);
		} else {
			this.headerWriter.initHeader(messageType);
		}

		ByteBuffer data = message.getBuffer();
		this.headerWriter.setLength(data.limit());
		this.headerWriter.setCategory(category);
		this.headerWriter.setSequence(++sequence);
		this.headerWriter.setTimestamp(TimeUtils.millisOfDay(-1));
		if (sourceId != 0) {
			this.headerWriter.setSourceId(sourceId);
		}
		this.headerWriter.writeTo(data);
		return message;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean configure(JSONObject session) {
		if (this.connection == null) {
			this.connection = ChannelFactory.createChannel(session
					.getString("uri"));
		}
		if (this.connection == null) {
			return false;
		}

		JSONObject config = session.getJSONObject("params");
		// senderCompID, targetCompID, password and defaultApplVerID are required. Defaults are
		// category 25, message type 5201 and source 2501, and playspeed sets repeatCount.
		this.repeatCount = config.optInt("playspeed", 0);
		this.senderCompId = config.getString("senderCompID");
		this.targetCompId = config.getString("targetCompID");
		this.timeoutMillis = TimeUtils.secondsToMillis(config.optInt(
				"heartbeatInt", 20)) * 2;
		this.password = config.getString("password");
		this.defaultApplVerId = config.getString("defaultApplVerID");
		this.category = config.optInt("category", 25);
		this.messageType = config.optInt("messageType", 5201);
		this.sourceId = config.optInt("sourceID", 2501);
		this.outgoing = config.optBoolean("out", false);// 用于打印SJS消息类型
		this.sequence = 0;
		this.transferMessage = config.optString("tranferMessage", null);
		return true;
	}

	@Override
	public void onTick(long now) {
		super.onTick(now);
		if (!connection.isOpen() || !started) {
			return;
		}
		// The status packet goes only on stream connections. Example: timeout 40000 and last write
		// 100000 send one once now passes 120000.
		if (connection.isStream()
				&& now > (this.lastWriteTime + this.timeoutMillis / 2)) {
			PooledMessage message = this.bufferFactory.acquire();
			this.logonCodec.writeSjsStatus(message);
			this.sendMessage(message);
		}
	}

}
