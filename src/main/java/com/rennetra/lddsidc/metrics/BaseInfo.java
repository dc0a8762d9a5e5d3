/*
 * Each message that arrives while connected is decoded into one reused FrameHeader, then added to
 * a running total and to a category-to-message-type map of CategoryCounter entries, after which
 * the onPacket hook sees the same decoded header. collectStatus turns these counters into one
 * detail object under typeKey inside the report's "item" array. It calls the fillInfo and
 * fillExtra hooks so subclasses can add their own fields. reset zeroes the counters and the retry
 * count between reporting periods.
 */
package com.rennetra.lddsidc.metrics;

import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.utils.JsonUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Counts decoded messages overall and per category and message type while the session is running.
 * Maps are plain HashMaps without locking.
 */
public class BaseInfo extends ConnectionMonitor {
	/**
	 * Reused for every message, so after onMessage it holds only the latest header; subclasses
	 * must read it inside onPacket, not later.
	 */
	private FrameHeader decoder = new FrameHeader();
	private String typeKey;
	private RateMeter rateMeter = new RateMeter();
	private CategoryCounter totalCounter = new CategoryCounter(this, 0L);
	private HashMap categoryMap = new HashMap();
	
	public BaseInfo(final String typeKey) {
		super();
		this.typeKey = typeKey;
	}
	
	public void onPacket(FrameHeader pkt){
		// callback
	}

	@Override
	public void onMessage(PooledMessage message){
		// Messages delivered while disconnected are neither decoded nor counted, and onPacket is
		// not called for them.
		if (!this.connected){
			return;
		}
		ByteBuffer buffer = message.getBuffer();
		// Buffers that fail to decode are dropped without being counted.
		if (!this.decoder.readFrom(buffer)){
			return;
		}
		this.totalCounter.count++;
		this.totalCounter.size += this.decoder.getLength();

		// Two-level map: category, then message type, then counter. A new counter starts at one
		// message with this length.
		if (this.categoryMap.containsKey(this.decoder.getCategory())){
			HashMap msgTypeCounterMap = (HashMap) this.categoryMap.get(this.decoder.getCategory());
			if (msgTypeCounterMap.containsKey(this.decoder.getMsgType())){
				CategoryCounter counter = (CategoryCounter)msgTypeCounterMap.get(this.decoder.getMsgType());
				counter.add(this.decoder.getLength());
			}else{
				msgTypeCounterMap.put(this.decoder.getMsgType(),new CategoryCounter(this,this.decoder.getLength()));
			}
		}else{
			HashMap msgTypeCounterMap = new HashMap();
			msgTypeCounterMap.put(this.decoder.getMsgType(), new CategoryCounter(this,this.decoder.getLength()));
			this.categoryMap.put(this.decoder.getCategory(), msgTypeCounterMap);
		}
		// Subclass hook, called after counting with the decoder already loaded for this message.
		this.onPacket(this.decoder);
	}

	/**
	 * Builds "categoryList" with one object per category, where tCnt and tSize are sums over that
	 * category's message types. For example, types with counts 3 and 2 and sizes 300 and 100 give
	 * tCnt 5 and tSize 400.
	 */
	public boolean fillExtra(final JSONObject json){
		
		JSONArray categoryArray = new JSONArray();
		
		Map.Entry<Object, HashMap> category;
		Map.Entry<Object, CategoryCounter> msgType;
		Iterator<Map.Entry<Object, HashMap>> categoryit = this.categoryMap.entrySet().iterator();
		Iterator<Map.Entry<Object, CategoryCounter>> msgTypeit;
		HashMap msgTypeCounterMap;
		JSONObject msgTypeJson;
		JSONArray categoryDetailArray;
		
		int tCnt;
		long tSize;
		
		// HashMap iteration order, so categories and message types appear in no fixed order in the
		// JSON.
		while(categoryit.hasNext()){
			category = categoryit.next();
			msgTypeCounterMap = category.getValue();

			tCnt = 0;
			tSize = 0;

			categoryDetailArray = new JSONArray();

			msgTypeit = msgTypeCounterMap.entrySet().iterator();
			while(msgTypeit.hasNext()){
				msgType = msgTypeit.next();
				msgTypeJson = new JSONObject();

				msgTypeJson.put("msgType", msgType.getKey());
				msgTypeJson.put("cnt", msgType.getValue().count);
				tCnt += msgType.getValue().count;
				msgTypeJson.put("msgSize", msgType.getValue().size);
				tSize += msgType.getValue().size;
				categoryDetailArray.put(msgTypeJson);
			}
			
			msgTypeJson = new JSONObject();
			msgTypeJson.put("category", category.getKey());
			msgTypeJson.put("tCnt", tCnt);
			msgTypeJson.put("tSize", tSize);
			msgTypeJson.put("categoryDetail", categoryDetailArray);
			categoryArray.put(msgTypeJson);
		}
		json.put("categoryList", categoryArray);
		return true;
	}
	@Override
	public boolean collectStatus(final JSONObject json){
		// add message count and bandwidth
		JSONArray item = JsonUtils.getOrCreateArray("item",json);
		// When item already holds an array under typeKey, this entry is appended to it; otherwise
		// a new array is created and stored.
		JSONArray typeArray = JsonUtils.findArray(item,this.typeKey);
		if (typeArray == null){
			typeArray = new JSONArray();
		}
		
		JSONObject detailJson = new JSONObject();
		detailJson.put("status", String.valueOf(this.connected));
		
		if (this.uriDescription != null){
			detailJson.put("ip", this.uriDescription);
		}
		
		detailJson.put("ttlMsgCnt", this.totalCounter.count);
		detailJson.put("ttlMsgSize", this.totalCounter.size);
		// The bandwidth baseline advances on every report, so each report gives the rate since the
		// previous one.
		detailJson.put("bandwidth", this.rateMeter.update(this.totalCounter.size));
		if (this.connectTime != null){
			detailJson.put("startTime",this.connectTime);
		}
		// fillInfo runs before fillExtra; a subclass that clears interval figures in fillInfo, as
		// SubInfo does, reports them only once.
		this.fillInfo(detailJson);
		
		this.fillExtra(detailJson);
		
		typeArray.put(detailJson);
		JsonUtils.putArray(item, this.typeKey, typeArray);
		return true;
	}
	public void fillInfo(JSONObject json){
		// callback
	}

	@Override
	public void reset() {
		// Connection state, URIs, connect time and the rate meter's baseline are left as they are;
		// only the counts and the category map are cleared.
		this.retryCount = 0;
		this.totalCounter.count = 0;
		this.totalCounter.size = 0;
		this.categoryMap.clear();
	}
}
