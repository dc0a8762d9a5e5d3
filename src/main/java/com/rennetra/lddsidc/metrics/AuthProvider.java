/*
 * Pairs collectStatus, which takes a JSON status object and returns a boolean, with reset.
 */
package com.rennetra.lddsidc.metrics;

import org.json.JSONObject;

public interface AuthProvider {
	public boolean collectStatus(JSONObject status);
	public void reset();
}
