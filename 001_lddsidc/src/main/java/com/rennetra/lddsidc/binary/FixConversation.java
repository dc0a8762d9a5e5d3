/*
 * Receives FIX messages and maps each one, by its tag 167 value, to a configured message type and
 * category. It then overwrites the start of the buffer with a binary message header before passing
 * it on. Counters kept per type give each output a sequence that advances by one per message plus
 * any numbers missing from tag 1181. startSession resets those counters.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.protocol.FixSession;
import com.rennetra.lddsidc.protocol.MessageHeader;
import com.rennetra.lddsidc.transport.ChannelFactory;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用于接收FIX格式的证券消息, 并写入消息头
 */
public class FixConversation extends ClientBase {

	private FixSession fixParser;

	private MessageHeader fixMessage = new MessageHeader();
	private int sourceId = 0;
	private HashMap securityTypes = new HashMap();

	public FixConversation(Selector selector, MessagePool connector,
			SessionListener listener) {
		super(selector, connector, listener);
		fixParser = new FixSession("8=FIXT.1.1");
		this.parser = fixParser;
	}

	@Override
	protected void sendLogon() {
		/* do nothing */
	}

	@Override
	protected void startSession(String reason) {
		for(Object obj : securityTypes.values()) {
			FixSecurityInfo si = (FixSecurityInfo)obj;
			si.lostCount = 0;
			si.lastSeq = 0;
		}
		super.startSession(reason);
	}

	@Override
	protected PooledMessage processIncoming(PooledMessage buffer) {
		HashMap fix = fixParser.parse(buffer);
		// Tags 34 and 167 are required; anything else is released and dropped.
		if (fix == null || !fix.containsKey(34) || !fix.containsKey(167)) {
			buffer.release();
			LogQ.warn("receive illegal ezei message");
			return null; // only handle fix message
		}
		
		FixSecurityInfo si = (FixSecurityInfo)securityTypes.get(fix.get(167));
		if (si == null) {
			buffer.release();
			LogQ.debug("receive unknown type ezei message:" + (String) fix.get(167));
			return null;
		}
		
		ByteBuffer data_buf = buffer.getByteBuffer();

		fixMessage.reset(si.msgType);
		fixMessage.setCategory(si.category);

		// with a 1181 segment, gaps in its sequence are added to the count
		if (fix.containsKey(1181)) {
			int curSeq = Integer.parseInt((String)fix.get(1181));
			// A lastSeq of 0 means no 1181 has been seen yet. Example: lastSeq 10 and a tag 1181
			// of 14 add 3 to lostCount, and the increment below makes the output sequence jump by
			// 4, so the gap stays visible downstream.
			if (si.lastSeq == 0) {
				si.lastSeq = curSeq;
			} else {
				if (si.lastSeq != curSeq - 1) {
					si.lostCount += curSeq - 1 - si.lastSeq;
				}
				si.lastSeq = curSeq;
			}
		}
		fixMessage.setSequence(++si.lostCount);
		fixMessage.length(data_buf.limit());
		fixMessage.setTimestamp(TimeUtils.toDayMillis(System
				.currentTimeMillis()));
		// A sourceID of 0 leaves the header's source id unset.
		if (sourceId != 0) {
			fixMessage.setSourceId(sourceId);
		}

		// The header is written over the first bytes of the received data, and the position is
		// reset so the caller reads from the start.
		data_buf.position(0);
		fixMessage.writeTo(data_buf);
		data_buf.position(0);
		return buffer;
	}

	@Override
	public boolean configure(JSONObject config) {
		if(transport==null) transport=ChannelFactory.create(config.getString("uri"));
		// A uri that yields no transport fails configuration.
		if(transport==null) return false;
		
		JSONObject params = config.getJSONObject("params");
		JSONArray categoryArray = params.optJSONArray("securityType");
		if (categoryArray == null) {
			return false;
		}
		for (int i = 0; i < categoryArray.length(); i += 1) {
			JSONObject securityObj = categoryArray.getJSONObject(i);
			FixSecurityInfo si = new FixSecurityInfo(this);
			si.securityType = securityObj.getString("type");
			si.category = securityObj.getInt("category");
			si.msgType = securityObj.getInt("messageType");
			si.lostCount = 0;
			si.lastSeq = 0;
			this.securityTypes.put(si.securityType, si);
		}
		fixParser.setBeginString(params.optString("beginString", "8=FIXT.1.1"));
		repeatCount = params.optInt("playspeed", 0);
		sourceId = params.optInt("sourceID", 0);

		// Two heartbeats: the default 30 seconds gives 60000 ms.
		timeout = TimeUtils.secondsToMillis(params.optInt("heartbeatInt", 30)) * 2;
		
		
		return true;
	}
}
