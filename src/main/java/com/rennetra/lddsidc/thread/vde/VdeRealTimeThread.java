/*
 * Runs RealtimeThread with DDSRealtime forced to false, overwriting any value set in the passed
 * configuration.
 */
package com.rennetra.lddsidc.thread.vde;

import com.rennetra.lddsidc.thread.routing.RealtimeThread;

import org.json.JSONObject;

public class VdeRealTimeThread extends RealtimeThread {

	@Override
	public boolean configure(JSONObject jsonObj) {
		jsonObj.put("DDSRealtime", false);
		return super.configure(jsonObj);
	}

}
