/*
 * Converts Ezei binary data through RealtimeSession, supplying a MarketDataHandler that shares
 * this session's cache map and the base header. onTick empties that cache whenever
 * TimeUtils.todayDate differs from the date last recorded.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.ezei.message.MarketDataHandler;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EzeiBinToShSession extends RealtimeSession {
	private int cacheDay;
	private Map cache;
	public EzeiBinToShSession (Selector selector, MessagePool bufferFactory, ConnectionListener listener, SocketChannel channel) {
		super(selector, bufferFactory, listener, channel);
		this.cacheDay = 0;
		this.cache = new HashMap();
	}
	@Override
	public boolean configure(JSONObject config) {
		try {
			// The handler is built only after the base configuration succeeds; any exception is
			// logged and reported as false.
			if (!super.configure(config))
				return false;
			parser = new MarketDataHandler(cache, header);
			return true;
		} catch (Exception e) {
			LogQ.error("EzeiBinToSHBinary init error, " + e.getMessage());
			return false;
		}
	}
	@Override
	public void onTick(long currentTime) {
		super.onTick(currentTime);
		// the cache is cleared whenever the trading date changes
		if (cacheDay != TimeUtils.todayDate()) {
			cache.clear();
			cacheDay = TimeUtils.todayDate();
		}
	}
	
}
