/*
 * Runs a RealtimeSession whose parser is a Level1Handler initialised from the template named in
 * params.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.ezei.fix.Level1Handler;
import com.rennetra.lddsidc.logger.LogQ;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

public class FastToShSession extends RealtimeSession {
	public FastToShSession(Selector selector,
			MessagePool bufferFactory,
			ConnectionListener listener,
			SocketChannel channel) {
		super(selector, bufferFactory, listener, channel);
	}
	@Override
	public boolean configure(JSONObject config) {
		try {
			if (!super.configure(config))
				return false;
			JSONObject params = config.getJSONObject("params");
			parser = new Level1Handler();
			// A missing template passes null to init, and init's result decides the outcome; a
			// missing params object throws, which yields false.
			return parser.accept(params.optString("template", null));
		} catch (Exception e) {
			LogQ.error("FastToSHBinary init error, " + e.getMessage());
			return false;
		}
	}

}
