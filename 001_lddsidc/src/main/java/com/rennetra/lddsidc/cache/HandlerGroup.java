/*
 * Passes stats resets, report filling and timeout ticks to every added handler, in the order they
 * were added. Handlers are stored untyped, and the loops cast each element, so each added handler
 * must implement both StatsReport and TimeoutListener. fillReport returns true whatever the
 * handlers return.
 */
package com.rennetra.lddsidc.cache;

import com.rennetra.lddsidc.boot.TimeoutListener;
import com.rennetra.lddsidc.stats.StatsReport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HandlerGroup implements TimeoutListener, StatsReport {

	private final List handlers = new ArrayList();

	public int size() {
		return handlers.size();
	}

	public Object get(int index) {
		return handlers.get(index);
	}

	@Override
	public void reset() {
		for (StatsReport p : (List<StatsReport>)handlers)
			p.reset();
	}

	@Override
	public boolean fillReport(JSONObject json) {
		for (StatsReport p : (List<StatsReport>)handlers)
			p.fillReport(json);
		return true;
	}

	@Override
	public void onTimeout(long currentTimeMillis) {
		for (TimeoutListener p : (List<TimeoutListener>)handlers)
			p.onTimeout(currentTimeMillis);
	}

	public void add(Object handler) {
		handlers.add(handler);
	}
}
