/*
 * Client session that reads raw messages from the configured channel and passes data on with a
 * MessageHeader. Control messages tagged "A", "5" and "0" are consumed here. Logon is suppressed.
 * configure must run before use because it creates the transport and sets the header fields.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.protocol.MessageHeader;
import com.rennetra.lddsidc.protocol.RawProtocol;
import com.rennetra.lddsidc.transport.ChannelFactory;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.channels.Selector;

import org.json.JSONObject;

public class JseSession extends ClientBase {
	private RawProtocol decoder;
	private MessageHeader header = new MessageHeader();
	private int sequence = 0;
	private int sourceId = 0;
	private int category = 0;
	private int messageType = 0;

	public JseSession(Selector selector, MessagePool bufferPool, SessionListener listener) {
		super(selector, bufferPool, listener);
		decoder = new RawProtocol();
		parser = decoder;
	}

	@Override
	protected void sendLogon() {
		// disable logon
	}

	@Override
	protected PooledMessage processIncoming(PooledMessage msg) {
		// Messages tagged "A" reset the counter, so the next data message gets sequence 1.
		String t = decoder.readExtra(msg);
		if (t.equals("A")) {
			msg.release();
			sequence = 0;
			return null;
		} else if (t.equals("5")) {
			// LOGOUT
			msg.release();
			LogQ.debug("logout ,close connection");
			close();
			return null;
		} else if (t.equals("0")) {
			// heart beat
			LogQ.debug("receive jse heartbeat");
			msg.release();
			return null;
		}
		// The header length is the buffer limit, and sequence is pre-incremented, so numbering
		// starts at 1. A sourceId of 0 leaves the value set by reset.
		header.reset(messageType);
		header.length(msg.getByteBuffer().limit());
		header.setCategory(category);
		header.setSequence(++sequence);
		header.setTimestamp(TimeUtils.toDayMillis(-1L));
		if (sourceId != 0)
			header.setSourceId(sourceId);
		header.writeTo(msg.getByteBuffer());
		return msg;

	}

	@Override
	public boolean configure(JSONObject conf) {
		if (transport == null) {
			String uri = conf.getString("uri");
			transport = ChannelFactory.create(uri);
		}
		if (transport == null) {
			return false;
		}
		JSONObject params = conf.getJSONObject("params");
		this.repeatCount = params.optInt("playspeed", 0);
		// The timeout is twice the heartbeat interval.
		this.timeout = TimeUtils.secondsToMillis(params.optInt("heartbeatInt", 20)) * 2;
		category = params.optInt("category", 40);
		messageType = params.optInt("messageType", 0);
		sourceId = params.optInt("sourceID", 2501);
		sequence = 0;
		// Returns true after a successful setup.
		return true;
	}

}
