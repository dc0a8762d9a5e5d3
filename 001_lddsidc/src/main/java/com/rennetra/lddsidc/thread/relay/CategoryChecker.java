/*
 * Checks the category entries of a sub, pub or listener config array and fills in the catch-all
 * entry. parseCategories reads each entry's category bits from params.categoryList or
 * params.category. For sub and pub these come from the first element of master and slave. It
 * rejects overlaps between entries and allows at most one entry marked -1. applyCategoryList and
 * putCategoryList then write into that entry, in place, every bit the other entries did not claim.
 * On failure getErrorMessage holds the reason.
 */
package com.rennetra.lddsidc.thread.relay;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.utils.BitMask;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryChecker {
	/**
	 * Categories claimed so far. It is never cleared, so a second parseCategories call on the same
	 * instance also checks against the earlier array.
	 */
	private long categoryMask = 0;

	private String errorMessage;

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean parseCategories(JSONArray categoryArray, String callType) {
		int starCategory = 0;
		JSONObject starCategoryConfig = null;
		for (int i = 0; i < categoryArray.length(); i++) {
			try {
				JSONObject categoryConfig = categoryArray.getJSONObject(i);
				long entryCategory = 0;

				if ("sub".equals(callType) || "pub".equals(callType)) {
					if (categoryConfig.has("master")) {
						entryCategory = readCategory(categoryConfig, "master");
					}
					// A slave without a master is compared against 0, so any nonzero slave
					// category fails.
					if (categoryConfig.has("slave")) {
						long slaveCategory = readCategory(categoryConfig, "slave");
						if (entryCategory != slaveCategory) {
							errorMessage = "master and slave categories are not the same.";
							return false;
						}
					}
				}
				else if ("listener".equals(callType)) {
					entryCategory = readListenerCategory(categoryConfig);
				}
				
				if ("listener".equals(callType) || "pub".equals(callType)) {
					// For listener and pub, only entries whose conversation is present and not
					// LDDS (case ignored) take part, and such an entry with no category becomes
					// the -1 entry.
					if (!categoryConfig.has("conversation") || categoryConfig.getString("conversation").equalsIgnoreCase("LDDS")) {
						continue;
					}
					if (0 == entryCategory) entryCategory = -1;
				}

				// Zero categories are skipped, which includes every entry when callType is none of
				// sub, pub or listener.
				if (0 == entryCategory) {
					continue;
				}
				// -1 marks the single entry that takes every category not claimed by another entry
				if (-1 == entryCategory) {
					starCategory++;
					starCategoryConfig = categoryConfig;
				} else {
					if (BitMask.intersects(categoryMask, entryCategory)) {
						errorMessage = callType + " category repeat";
						return false;
					}
					categoryMask = BitMask.union(categoryMask, entryCategory);
				}
				// This runs after each entry, so the second -1 entry fails at once.
				if (starCategory > 1) {
					errorMessage = callType + " category '-1' repeat " + starCategory + " times.";
					return false;
				}
			} catch (Exception e) {
				// Missing keys or wrong value types make org.json throw; the message is kept and
				// false returned.
				errorMessage = e.getMessage();
				return false;
			}
		}

		if (starCategoryConfig != null) {
			if ("listener".equals(callType) && !starCategoryConfig.has("params") && 0 != categoryMask) {
				starCategoryConfig.put("params", new JSONObject());
			}
			// For example, if the other entries claimed bits 0 and 2, the -1 entry receives every
			// other bit.
			long realCategoryMask = ~categoryMask;
			String starCategoryList = BitMask.bitmaskToString(realCategoryMask, ",");
			applyCategoryList(starCategoryConfig, starCategoryList);
		}
		LogQ.debug(callType + ":" + categoryArray);
		return true;
	}

	private void applyCategoryList(JSONObject categoryConfig, String starCategoryList) {
		if (categoryConfig.has("master")) {
			// Only the first array element is used, and it must hold a params object or
			// getJSONObject throws out of parseCategories, since this runs outside the loop's try.
			JSONObject masterConfig = categoryConfig.getJSONArray("master").getJSONObject(0);
			putCategoryList(masterConfig, starCategoryList);
		}
		if (categoryConfig.has("slave")) {
			JSONObject slaveConfig = categoryConfig.getJSONArray("slave").getJSONObject(0);
			putCategoryList(slaveConfig, starCategoryList);
		}
		if (categoryConfig.has("params")) {
			putCategoryList(categoryConfig, starCategoryList);
		}
	}

	private long readCategory(JSONObject categoryConfig, String key) {
		JSONObject entryConfig = categoryConfig.getJSONArray(key).getJSONObject(0);
		return readListenerCategory(entryConfig);
	}

	private long readListenerCategory(JSONObject entryConfig) {
		long entryCategory = 0;
		if (entryConfig.has("params")) {
			JSONObject paramsConfig = entryConfig.getJSONObject("params");
			if (paramsConfig.has("categoryList")) {
				// categoryList takes precedence over category when both are present.
				entryCategory = BitMask.parseBitmask(paramsConfig.getString("categoryList"), ",");
			} else if (paramsConfig.has("category")) {
				entryCategory = BitMask.bitOf(paramsConfig.getInt("category"));
			}
		}
		return entryCategory;
	}

	private String putCategoryList(JSONObject entryConfig, String starCategoryList) {
		JSONObject paramsConfig = entryConfig.getJSONObject("params");
		paramsConfig.put("categoryList", starCategoryList);
		return starCategoryList;
	}
}
