/*
 * Server-side session whose configure runs the base setup and then installs a MarketDataHandler as
 * converter, checked against the "template" param. A missing "params" or any other exception is
 * logged and returns false.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.fastbinary.MarketDataHandler;
import com.rennetra.lddsidc.logger.LogQ;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

public class FastToShConversation extends BinaryServerSession {
	public FastToShConversation(Selector selector, MessagePool connector,
			SessionListener listener, SocketChannel channel) {
		super(selector, connector, listener, channel);
	}

	@Override
	public boolean configure(JSONObject config) {
		try {
			if (!super.configure(config)) {
				return false;
			}
			
			JSONObject params = config.getJSONObject("params");
			converter = new MarketDataHandler();
			// A missing template passes null to accepts.
			return converter.accepts(params.optString("template", null));
		} catch (Exception ex) {
			LogQ.error("FastToSHBinary init error, " + ex.getMessage());
		}
		return false;
	}
}
