package com.rennetra.lddsidc.stats;

import org.json.JSONObject;

/**
 * A component that adds its figures to the shared report JSON and can clear its counters.
 */
public interface StatsReport {
	public boolean fillReport(JSONObject json);
	public void reset();
}
