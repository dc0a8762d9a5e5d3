/*
 * Loads route groups from JSON, answers which URI serves a category in a given group, and
 * remembers per category which group index is currently chosen. configure puts the "master" group
 * at index 0, followed by any "slave", "slave1" … "slaveN" groups in key order. getUriAt looks up
 * a group, while getCategoryIndex and setCategoryIndex keep the chosen index that sessions read
 * and update when they switch routes.
 */
package com.rennetra.lddsidc.routing;

import com.rennetra.lddsidc.bitset.CategorySet;
import com.rennetra.lddsidc.boot.JsonConfigurable;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 路由表
 */
public class RoutingTable implements JsonConfigurable {
	private int maxSlaveNum = 10;
	private List routeGroups = new ArrayList();
	/**
	 * Maps a category number to its chosen group index; categories absent from the map use 0, the
	 * master group.
	 */
	private Map indexByCategory = new ConcurrentHashMap();

	@Override
	public boolean configure(JSONObject jo) {
		maxSlaveNum = jo.optInt("maxSlaveNum", 10);
		if (!jo.has("master")) {
			return false;
		}

		Vector arr = new Vector();
		boolean result = loadAddresses(jo.getJSONArray("master"), arr);
		if (!result) {
			return false;
		}
		routeGroups.add(arr);

		// Checks maxSlaveNum + 1 keys; with maxSlaveNum 2 these are "slave", "slave1" and
		// "slave2". Missing keys are skipped, so group indices stay contiguous, and the first
		// group that fails to load ends the loop and makes configure return false.
		for (int i = 0; i <= maxSlaveNum; ++i) {
			String key = "slave";
			if (i != 0) {
				key += i;
			}
			if (jo.has(key)) {
				arr = new Vector();
				result = loadAddresses(jo.getJSONArray(key), arr);
				if (!result) {
					break;
				}
				routeGroups.add(arr);
			}
		}
		return result;
	}

	/**
	 * Appends one RouteAddress per entry, splitting categoryList on commas. An entry lacking "uri"
	 * or "categoryList" returns false with the vector partly filled, and the caller then drops
	 * that vector.
	 */
	private boolean loadAddresses(JSONArray array, Vector arr) {
		for (int i = 0; i < array.length(); ++i) {
			JSONObject item = array.getJSONObject(i);
			if (!(item.has("uri") && item.has("categoryList"))) {
				return false;
			}
			CategorySet category = new CategorySet(item.getString("categoryList"), ",");
			try {
				arr.add(new RouteAddress(this, item.getString("uri"), category));
			} catch (JSONException e) {
				LogQ.error(new LoggedException("Address init error", e));
				return false;
			}
		}
		return true;
	}

	public int getMaxSlaveNum() {
		return maxSlaveNum;
	}

	public String getUriAt(int category, int routeIndex) {
		if (routeIndex < routeGroups.size()) {
			return findUri(category, (Vector) routeGroups.get(routeIndex));
		}
		return null;
	}

	/**
	 * The first address whose category set contains the category wins; the result is null when
	 * none does.
	 */
	private String findUri(int category, Vector arr) {
		for (int i = 0; i < arr.size(); ++i) {
			RouteAddress address = (RouteAddress) arr.get(i);
			if (address.categories.contains(category)) {
				return address.uri;
			}
		}
		return null;
	}

	public int getCategoryIndex(int category) {
		if (indexByCategory.containsKey(category)) {
			return (Integer) indexByCategory.get(category);
		}
		return 0;
	}

	public void setCategoryIndex(int category, int index) {
		indexByCategory.put(category, index);
	}

	public void clearCategoryIndex() {
		indexByCategory.clear();
	}

}
