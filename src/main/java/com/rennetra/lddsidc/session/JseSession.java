/*
 * Frames inbound JSE messages for forwarding. handleMessage reads the type through RawProtocol and
 * consumes session-level types itself. For every other type it writes a FrameHeader built from the
 * configured message type, category and source id, plus a running sequence number. configure sets
 * those values from params.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.channel.ChannelFactory;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.protocol.RawProtocol;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.channels.Selector;

import org.json.JSONObject;

public class JseSession extends AbstractConnectSession {
	private RawProtocol codec;
	private FrameHeader header;
	private int seqNo = 0;
	private int sourceId = 0;
	private int category = 0;
	private int messageType = 0;
	public JseSession(Selector selector, MessagePool bufferFactory, ConnectionListener listener) {
		super(selector, bufferFactory, listener);
		this.header = new FrameHeader();
		this.codec = new RawProtocol();
		this.protocol = this.codec;
	}

	@Override
	protected PooledMessage handleMessage(PooledMessage message) {
		String msgType = this.codec.readMsgType(message);

		// Type A resets the sequence so the next forwarded message gets 1; type 5 closes the
		// session; type 0 is a heartbeat and is only logged.
		if (msgType.equals("A")) {
			message.release();
			this.seqNo = 0;
			return null;
		} else
		if (msgType.equals("5")) {
			message.release();
			LogQ.debug("logout ,close connection");
			this.close();
			return null;
		} else
		if (msgType.equals("0")) {
			LogQ.debug("receive jse heartbeat");
			message.release();
			return null;
		}
		header.initHeader(messageType);
		header.setLength(message.getBuffer().limit());
		header.setCategory(category);
		
		header.setSequence(++seqNo);
		header.setTimestamp(TimeUtils.millisOfDay(-1L));
		// A sourceId of 0 is not written into the header.
		if (sourceId != 0)
			header.setSourceId(sourceId);
		header.writeTo(message.getBuffer());
		return message;
	}

	@Override
	public boolean configure(JSONObject config) {
		if (connection == null)
			connection = ChannelFactory.createChannel(config.getString("uri"));
		if (connection == null)
			return false;
		JSONObject params = config.getJSONObject("params");
		this.repeatCount = params.optInt("playspeed", 0);
		this.timeoutMillis = TimeUtils.secondsToMillis(params.optInt("heartbeatInt", 20)) * 2;
		// The defaults are category 40, messageType 0 and sourceID 2501, and the 20-second
		// heartbeatInt default is doubled to form the timeout.
		category = params.optInt("category", 40);
		messageType = params .optInt("messageType", 0);
		sourceId = params.optInt("sourceID", 2501);
		seqNo =0;
		return true;
	}
	@Override
	protected void onConnected() {
	
	}
}
