/*
 * Holds routing addresses as groups indexed by level, built by configure from the master array as
 * level 0 and then whichever of slave, slave1 through slaveN are present, in that order. getUri
 * picks the group for a level and returns the URI of its first entry whose category bitmask
 * contains the category.
 */
package com.rennetra.lddsidc.route;

import com.rennetra.lddsidc.boot.Configurable;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.utils.BitMask;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Book of Addressed
public class AddressBook implements Configurable {
	/**
	 * Highest numbered slave key read, so slave through slave10 are checked by default.
	 */
	private int maxSlaveNum = 10;
	/**
	 * List of Vector groups; the list index is the level passed to getUri.
	 */
	private List addressGroups = new ArrayList();
	
	@Override
	public boolean configure(JSONObject config) {
		maxSlaveNum = config.optInt("maxSlaveNum", 10);
		if (!config.has("master")) {
			return false;
		}
		Vector group = new Vector();
		// A master group that fails to parse stops configuration, so no slave group can sit
		// at level 0.
		boolean result = parseGroup(config.getJSONArray("master"), group);
		if (!result) {
			return result;
		}
		addressGroups.add(group);
		// Levels follow the order found, not the key number: with only master and slave3
		// configured, slave3 becomes level 1.
		for (int i = 0; i <= maxSlaveNum; i++) {
			String key = "slave";
			if (i != 0) {
				key = key + i;
			}
			if (config.has(key)) {
				group = new Vector();
				result = parseGroup(config.getJSONArray(key), group);
				// A bad slave group ends configuration, leaving the groups added before it in
				// place.
				if (!result) {
					return result;
				}
				addressGroups.add(group);
			}
		}
		return result;
	}

	/**
	 * Every entry needs uri and categoryList; one missing key fails the whole group.
	 */
	private boolean parseGroup(JSONArray address, Vector group) {
		for (int i = 0; i < address.length(); i++) {
			JSONObject entry = address.getJSONObject(i);
			if (!entry.has("uri") || !entry.has("categoryList")) {
				return false;
			}
			long categories = BitMask.parseBitmask(entry.getString("categoryList"), ",");
			try {
				group.add(new AddressEntry(this, entry.getString("uri"), categories));
			} catch (JSONException je) {
				LogQ.e(new LoggedException("Address init error", je));
				return false;
			}
		}
		return true;
	}
	
	public int getMaxSlaveNum() {
		return maxSlaveNum;
	}
	
	public String getUri(int category, int level) {
		if (level < addressGroups.size()) {
			return findUri(category, (Vector) addressGroups.get(level));
		}
		return null;
	}

	/**
	 * First match wins, so entry order decides which URI serves a category listed in several
	 * entries; null when none matches.
	 */
	private String findUri(int category, Vector uris) {
		for (int i = 0; i < uris.size(); i++) {
			AddressEntry entry = (AddressEntry) uris.get(i);
			if (BitMask.hasBit(entry.categoryMask, category)) {
				return entry.uri;
			}
		}
		return null;
	}
}
