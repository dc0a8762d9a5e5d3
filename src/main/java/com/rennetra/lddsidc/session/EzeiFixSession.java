/*
 * Turns inbound FIX messages from an Ezei feed into framed binary messages. configure loads one
 * SecurityTypeEntry per security type. handleMessage looks up the entry by the value of tag 167
 * and stamps a FrameHeader with that entry's message type, category and its own sequence number.
 * It then writes the header over the start of the buffer. Per-type counters carry gaps in tag 1181
 * into the local sequence, and bindUri zeroes all counters whenever a uri is bound.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.channel.ChannelFactory;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.protocol.StatusCodec;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EzeiFixSession extends AbstractConnectSession {
	private StatusCodec fixCodec;
	private FrameHeader header;
	private int sourceId;
	/**
	 * Maps each configured security type string to its entry; only configure fills it.
	 */
	private HashMap entriesByType;
	
	public EzeiFixSession(Selector selector, MessagePool bufferFactory,	ConnectionListener listener) {
		super(selector, bufferFactory, listener);
		fixCodec = new StatusCodec("8=FIXT.1.1");
		header = new FrameHeader();
		sourceId = 0;
		entriesByType = new HashMap();
		protocol = fixCodec;
	}
	@Override
	protected void onConnected() {
	}
	@Override
	protected void bindUri(String uri) {
		for (SecurityTypeEntry entry : (Collection<SecurityTypeEntry>) entriesByType.values()) {
			entry.seqNo = 0;
			entry.lastSeq = 0;
		}
		super.bindUri(uri);
	}
	@Override
	protected PooledMessage handleMessage(PooledMessage message) {
		HashMap fields = fixCodec.decodeMessage(message);
		// Messages that fail to parse, or that lack tag 34 or tag 167, are dropped.
		if (fields == null || !fields.containsKey(34) || !fields.containsKey(167)) { 
			message.release();
			LogQ.warn("receive illegal ezei message");
			return null;
		}
		SecurityTypeEntry typeEntry = (SecurityTypeEntry)entriesByType.get(fields.get(167));
		if (typeEntry == null) {
			message.release();
			LogQ.debug("receive unknown type ezei message:" + (String)fields.get(167));
			return null;
		}
		ByteBuffer output = message.getBuffer();
		header.initHeader(typeEntry.messageType);
		header.setCategory(typeEntry.category);
		// carry any gap in tag 1181 over to the local sequence number
		if (fields.containsKey(1181)) {
			int seq = Integer.parseInt((String)fields.get(1181));
			// The first 1181 value only records the baseline; after that a jump is added to seqNo.
			// E.g. lastSeq 10 and seq 13 add 2, and the increment below brings the local advance
			// to 3 in total.
			if (typeEntry.lastSeq == 0) {
				typeEntry.lastSeq = seq;
			} else {
				if (typeEntry.lastSeq != seq - 1) 
					typeEntry.seqNo += seq - 1 - typeEntry.lastSeq;
				typeEntry.lastSeq = seq;
			}
		}
		header.setSequence(++typeEntry.seqNo);
		// The frame length is the whole buffer's limit.
		header.setLength(output.limit());
		header.setTimestamp(TimeUtils.millisOfDay(System.currentTimeMillis()));
		if (sourceId != 0)
			header.setSourceId(sourceId);
		// writeTo advances the position, so it is reset to 0 both before and after, leaving the
		// frame readable from its start.
		output.position(0);
		header.writeTo(output);
		output.position(0);
		return message;
	}
	@Override
	public boolean configure(JSONObject config) {
		if (connection == null)
			connection = ChannelFactory.createChannel(config.getString("uri"));
		if (connection == null)
			return false;
		JSONObject params = config.getJSONObject("params");
		JSONArray secArr = params.optJSONArray("securityType");
		if (secArr == null)
			return false;
		for (int i = 0; i < secArr.length(); i++) {
			JSONObject entryJson = secArr.getJSONObject(i);
			SecurityTypeEntry entry = new SecurityTypeEntry(this);
			entry.securityType = entryJson.getString("type");
			entry.category = entryJson.getInt("category");
			entry.messageType = entryJson.getInt("messageType");
			entry.seqNo = 0;
			entry.lastSeq = 0;
			// A repeated type replaces the earlier entry.
			entriesByType.put(entry.securityType, entry);
		}
		fixCodec.setBeginString(params.optString("beginString", "8=FIXT.1.1"));
		repeatCount = params.optInt("playspeed", 0);
		sourceId = params.optInt("sourceID", 0);
		// The timeout is twice the heartbeatInt value converted from seconds, default 30.
		timeoutMillis = TimeUtils.secondsToMillis(params.optInt("heartbeatInt", 30)) * 2;
		return true;
	}
}
