/*
 * Counts received messages and bytes through countIncoming, and sent ones through record, which
 * also splits them into successes and failures. collectStatus appends these figures as one object
 * to the "rebuild" array inside "item". reset zeroes the counts but keeps the type and the rate
 * meter.
 */
package com.rennetra.lddsidc.metrics;

import com.rennetra.lddsidc.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Counters for one rebuild type, reported under the "rebuild" key that StatsCollector sums.
 */
public class TrafficCounter implements AuthProvider {
	String type;
	int recvCount;
	long recvSize;
	int sendCount;
	long sendSize;
	int successCount;
	int failureCount;
	RateMeter rateMeter = new RateMeter();

	public TrafficCounter(final String type) {
		this.type = type;
	}

	public void countIncoming(final long length){
		this.recvCount++;
		this.recvSize += length;
	}
	/**
	 * Every call counts one send, so sendCount always equals success plus failure until reset.
	 * Three calls with two true give 3, 2 and 1.
	 */
	public void record(final long length,final boolean success){
		this.sendCount++;
		this.sendSize += length;
		if (success){
			this.successCount++;
		}else{
			this.failureCount++;
		}
	}

	@Override
	public boolean collectStatus(final JSONObject json) {
		JSONArray item = JsonUtils.getOrCreateArray("item",json);
		JSONArray typeArray = JsonUtils.findArray(item,"rebuild");
		if (typeArray == null){
			typeArray = new JSONArray();
		}
		
		JSONObject detailJson = new JSONObject();
		detailJson.put("type", this.type);
		detailJson.put("recvCount", this.recvCount);
		detailJson.put("recvSize", this.recvSize);
		detailJson.put("sendCount", this.sendCount);
		detailJson.put("sendSize", this.sendSize);
		detailJson.put("success", this.successCount);
		detailJson.put("failure", this.failureCount);
		// Bandwidth follows sent bytes only; received bytes are not part of the rate.
		detailJson.put("bandwidth", this.rateMeter.update(this.sendSize));

		typeArray.put(detailJson);
		JsonUtils.putArray(item, "rebuild", typeArray);
		return true;
	}

	@Override
	public void reset() {
		this.recvCount = 0;
		this.recvSize = 0;
		this.sendCount = 0;
		this.sendSize = 0;
		this.successCount = 0;
		this.failureCount = 0;
	}
}
