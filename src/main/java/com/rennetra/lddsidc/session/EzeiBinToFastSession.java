/*
 * Rewrites selected Ezei binary message types into FAST output. configure loads, from the
 * castTable file, cast rules keyed by source message type along with the FAST template name.
 * onMessage forwards unmatched types unchanged to the next handler. Matched types are decoded,
 * given a new category and field 3, and passed to fastConvert.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.boot.ConfigLoader;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.utils.BufferReads;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EzeiBinToFastSession extends FastTemplateHandler {
	private Map castRules;
	public EzeiBinToFastSession(ConnectionListener maker) {
		super(maker);
		this.castRules = new HashMap();
	}
	@Override
	public void onMessage(PooledMessage message) {
		// Buffers whose header does not match are dropped.
		if (!BufferReads.matchesHeader(message, fastParams)) {
			message.release();
			return;
		}
		// message types without a cast rule are passed on unchanged
		if (!this.castRules.containsKey(fastParams.getMsgType())) {
			this.next.onMessage(message);
			return;
		}
		if (!this.decoder.inflateBody(message)) {
			message.release();
			return;
		}
		// Decoding moves the position, so the buffer is rewound before conversion.
		message.getBuffer().position(0);

		CastRule entry = (CastRule)castRules.get(fastParams.getMsgType());
		fastParams.setCategory(entry.toCategory);
		fastParams.setField(3, entry.toMsgType);
		this.fastConvert(message);
	}
	@Override
	public boolean configure(JSONObject config) {
		try {
			if (!super.configure(config))
				return false;
			JSONObject castCfg = ConfigLoader.load(config.getString("castTable"));
			if (castCfg == null) {
				LogQ.warn("castTable config error.");
				return false;
			}
			JSONArray castTables = castCfg.getJSONArray("ezeibinToFast");
			for (int i = 0; i < castTables.length(); i++) {
				CastRule entry = new CastRule(this);
				JSONObject entryConfig = castTables.getJSONObject(i);
				entry.msgType = entryConfig.getInt("msgType");
				entry.toCategory = entryConfig.getInt("toCategory");
				entry.toMsgType = entryConfig.getInt("toMsgType");
				// For a repeated msgType the last rule wins.
				this.castRules.put(entry.msgType, entry);
			}
			templateName = castCfg.getString("fastTemplate");
			// A blank fastTemplate makes configuration fail.
			if (!"".equals(templateName.trim()))
				return true;
			LogQ.warn("fastTemplate config error.");
			return false;
		} catch (Exception e) {
			LogQ.error(new LoggedException("ezeibinFast config error.", e));
		}
		return false;
		
	}

}
