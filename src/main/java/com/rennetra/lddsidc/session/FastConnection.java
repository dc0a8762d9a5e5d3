/*
 * Connect-side session that writes a FrameHeader into each message passed through handleMessage.
 * The header carries the configured category, message type and source id, a sequence number and
 * the time of day. The sequence restarts whenever the session binds its URI, so the first frame
 * after binding is numbered 1. configure succeeds only when both category and messageType are
 * nonzero.
 */
package com.rennetra.lddsidc.session;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;

import org.json.JSONObject;

import com.rennetra.lddsidc.channel.ChannelFactory;
import com.rennetra.lddsidc.protocol.FixedHeaderCodec;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.utils.TimeUtils;

public class FastConnection extends AbstractConnectSession {

	private FixedHeaderCodec messageCodec;
	private FrameHeader headerWriter = new FrameHeader();
	private int category = 0;
	private int messageType = 0;
	private int sequence = 0;
	private int sourceId = 0;

	public FastConnection(Selector selector, MessagePool bufferFactory,
			ConnectionListener owner) {
		super(selector, bufferFactory, owner);
		this.messageCodec = new FixedHeaderCodec();
		this.protocol = this.messageCodec;
	}

	@Override
	protected void onConnected() {
		// No logon: a finished TCP connect binds at once; open has already bound an immediate one.
		if (!started) bindUri(null);
	}
	
	@Override
	protected void bindUri(String  compid){
		// Because handleMessage pre-increments sequence, resetting it here numbers the next frame
		// 1.
		sequence = 0;
		super.bindUri(compid);
	}
	
	@Override
	protected PooledMessage handleMessage(PooledMessage message) {
		// The length written is the buffer's limit, and the source id is written only when it is
		// nonzero.
		ByteBuffer data = message.getBuffer();
		this.headerWriter.initHeader(messageType);
		this.headerWriter.setCategory(category);
		this.headerWriter.setSequence(++sequence);
		this.headerWriter.setLength(data.limit());
		this.headerWriter.setTimestamp(TimeUtils.millisOfDay(System
				.currentTimeMillis()));
		if (sourceId != 0) {
			this.headerWriter.setSourceId(sourceId);
		}
		this.headerWriter.writeTo(data);
		// Rewinds to the start so the whole frame is read from offset 0.
		data.position(0);
		return message;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean configure(JSONObject session) {
		// The channel is created from uri only once; a later configure keeps it.
		if (this.connection == null) {
			this.connection = ChannelFactory.createChannel(session
					.getString("uri"));
		}
		if (this.connection == null) {
			return false;
		}
		JSONObject config = session.getJSONObject("params");
		this.category = config.optInt("category", 0);
		this.messageType = config.optInt("messageType", 0);
		this.sourceId = config.optInt("sourceID", 0);
		this.sequence = 0;
		this.repeatCount = 0;
		// The timeout is twice the heartbeat, in milliseconds: heartbeatInt 30 gives 60000.
		this.timeoutMillis =  TimeUtils.secondsToMillis(config.optInt("heartbeatInt", 30)) * 2;
		return this.category != 0 && this.messageType != 0;
	}
}
