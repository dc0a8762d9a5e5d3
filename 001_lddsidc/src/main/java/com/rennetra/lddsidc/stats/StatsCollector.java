/*
 * Builds a periodic status report. On each timeout it starts a fresh JSON with the host name and
 * identity details, passes it to Main.updateAll, then folds the rebuild, sub, pub, messagePool and
 * thread arrays found under "item" into totals appended as key/value entries. One shared instance
 * is created on first use, and its constructor builds the first report at once. When the calendar
 * date changes, that tick clears loss tracking and calls Main.stopAll instead of reporting.
 */
package com.rennetra.lddsidc.stats;

import com.rennetra.lddsidc.auth.ClientIdentity;
import com.rennetra.lddsidc.boot.Main;
import com.rennetra.lddsidc.boot.TimeoutListener;
import com.rennetra.lddsidc.utils.JsonArrayUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatsCollector implements TimeoutListener {
	private static StatsCollector instance;
	private JSONObject lastJson = null;
	
	private long messagesSent = 0;
	private long messagesSentSize = 0;
	private long messagesReceived = 0;
	private long messagesReceivedSize = 0;
	private long outBandwidth = 0;
	private long inBandwidth = 0;
	private int avgDelay = 0;
	private int maxDelay = 0;
	private int packageLost = 0;
	private long lastLostTime = 0;
	private int messageNotSent = 0;
	private long launchTime = 0;
	private boolean systemOk = false;
	private ClientIdentity hostInfo = ClientIdentity.getInstance();
	private long currentTime;
	/**
	 * Today's date stamp; onTimeout compares it with the current date to detect a new day.
	 */
	private int utilVersion = TimeUtils.currentDateInt();

	/**
	 * Created on the first call; later calls return the same object.
	 */
	public static StatsCollector getInstance(){
		if (StatsCollector.instance == null){
			StatsCollector.instance = new StatsCollector();
		}
		return StatsCollector.instance;
	}
	
	/**
	 * Runs one timeout with now = 0, so the first report's system_time is 0; utilVersion was just
	 * set to today, so this normally builds a report rather than resetting.
	 */
	private StatsCollector(){
		super();
		this.onTimeout(0);
	}

	public JSONObject getJson(){
		return this.lastJson;
	}
	/**
	 * Per-tick totals are zeroed first so each report reflects only the current arrays, while
	 * packageLost, lastLostTime, messageNotSent and systemOk are kept and carry over whenever
	 * their array is absent.
	 */
	private boolean fillStats(final JSONObject json){
		this.messagesReceived = 0;
		this.messagesReceivedSize = 0;
		this.avgDelay = 0;
		this.inBandwidth = 0;
		this.maxDelay = 0;
		this.messagesSent = 0;
		this.messagesSentSize = 0;
		this.outBandwidth = 0;
		
		// The sums see only what is already under "item", which is why onTimeout calls
		// Main.updateAll before this method.
		JSONArray itemArray = JsonArrayUtils.getOrCreateArray("item", json);
		
		// rebuild and sub both add to the received totals, and rebuild and pub both add to the
		// sent totals; avgDelay and maxDelay come from sub alone.
		this.sumRebuild(itemArray);
		this.sumSubscribers(itemArray);
		this.sumPublishers(itemArray);
		this.sumMessagePool(itemArray);
		this.checkThreads(itemArray);
		
		JsonArrayUtils.addKeyValue(itemArray, "system_time", String.valueOf(this.currentTime));
		JsonArrayUtils.addKeyValue(itemArray, "system_launch_time", String.valueOf(this.launchTime));
		JsonArrayUtils.addKeyValue(itemArray, "message_sent", String.valueOf(this.messagesSent));
		JsonArrayUtils.addKeyValue(itemArray, "message_sent_size", String.valueOf(this.messagesSentSize));
		JsonArrayUtils.addKeyValue(itemArray, "message_received", String.valueOf(this.messagesReceived));
		JsonArrayUtils.addKeyValue(itemArray, "message_received_size", String.valueOf(this.messagesReceivedSize));
		JsonArrayUtils.addKeyValue(itemArray, "in_bandwidth", String.valueOf(this.inBandwidth));
		JsonArrayUtils.addKeyValue(itemArray, "out_bandwidth", String.valueOf(this.outBandwidth));
		JsonArrayUtils.addKeyValue(itemArray, "avgDelay", String.valueOf(this.avgDelay));
		JsonArrayUtils.addKeyValue(itemArray, "maxDelay", String.valueOf(this.maxDelay));
		JsonArrayUtils.addKeyValue(itemArray, "package_lost", String.valueOf(this.packageLost));
		JsonArrayUtils.addKeyValue(itemArray, "last_lost_time", String.valueOf(this.lastLostTime));
		JsonArrayUtils.addKeyValue(itemArray, "message_not_sent", String.valueOf(this.messageNotSent));
		JsonArrayUtils.addKeyValue(itemArray, "version", "3.3.3");
		// Reported as "1" only when checkThreads found every thread entry running.
		if (this.systemOk){
			JsonArrayUtils.addKeyValue(itemArray, "system_status", "1");
		}else{
			JsonArrayUtils.addKeyValue(itemArray, "system_status", "0");
		}
		return true;
	}
	/**
	 * An entry whose status is false or missing leaves systemOk false and stops the loop; an empty
	 * thread array yields true, and no thread array leaves the previous value.
	 */
	public void checkThreads(final JSONArray json){
		JSONArray threadStatsArray = JsonArrayUtils.findArrayByKey(json,"thread");
		if (threadStatsArray == null){
			return;
		}
		this.systemOk = false;
		JSONObject threadItem;
		for (int i=0; i<threadStatsArray.length(); i++){
			threadItem = (JSONObject) threadStatsArray.get(i);
			boolean running = threadItem.optBoolean("status",false);
			if (!running){
				return;
			}
		}
		this.systemOk = true;
	}
	/**
	 * messageNotSent is the sum of "used" over all pool entries, e.g. 3 and 4 give 7; an entry
	 * lacking "used" adds 0.
	 */
	public void sumMessagePool(final JSONArray json){
		JSONArray messagePoolStatsArray = JsonArrayUtils.findArrayByKey(json,"messagePool");
		if (messagePoolStatsArray == null){
			return;
		}
		this.messageNotSent = 0;
		JSONObject messagePoolItem;
		for (int i=0; i<messagePoolStatsArray.length(); i++){
			messagePoolItem = (JSONObject) messagePoolStatsArray.get(i);
			this.messageNotSent += messagePoolItem.optInt("used");
		}
	}
	public void sumSubscribers(final JSONArray json){
		JSONArray subStatsArray = JsonArrayUtils.findArrayByKey(json,"sub");
		if (subStatsArray == null){
			return;
		}
		
		JSONObject subStatsItem;
		int lost=0;
		int maxDelayAb;
		for (int i=0; i<subStatsArray.length(); i++){
			subStatsItem = (JSONObject) subStatsArray.get(i);
			this.messagesReceived += subStatsItem.optInt("ttlMsgCnt", 0);
			this.messagesReceivedSize += subStatsItem.optLong("ttlMsgSize",0);
			this.avgDelay += subStatsItem.optLong("avgDelay",0);
			// Delays are compared by magnitude: -120 counts as 120 toward maxDelay.
			maxDelayAb = subStatsItem.optInt("maxDelay", 0);
			if (maxDelayAb < 0){
				maxDelayAb = (-maxDelayAb);
			}
			if (this.maxDelay < maxDelayAb){
				this.maxDelay = maxDelayAb;
			}
			this.inBandwidth += subStatsItem.optLong("bandwidth", 0);
			lost += subStatsItem.optInt("lost",0);
		}
		// The average of the per-subscriber averages, truncated by integer division. An empty sub
		// array leaves it at zero.
		if (subStatsArray.length() > 0){
			this.avgDelay = this.avgDelay / subStatsArray.length(); // 这里要计算平均值
		}
		// lastLostTime is stamped only when total loss grew since the previous tick, e.g. from 3
		// to 5; a drop just records the new total.
		if (this.packageLost < lost){
			this.lastLostTime = System.currentTimeMillis();
		}
		this.packageLost = lost;
	}

	/**
	 * Adds each publisher's count, size and bandwidth onto sent totals that sumRebuild may already
	 * have seeded this tick.
	 */
	public void sumPublishers(final JSONArray json){
		JSONArray pubStatsArray = JsonArrayUtils.findArrayByKey(json,"pub");
		if (pubStatsArray == null){
			return;
		}
		JSONObject pubStatsItem;
		for (int i=0; i<pubStatsArray.length(); i++){
			pubStatsItem = (JSONObject) pubStatsArray.get(i);
			this.messagesSent += pubStatsItem.optInt("ttlMsgCnt", 0);
			this.messagesSentSize += pubStatsItem.optLong("ttlMsgSize",0);
			this.outBandwidth += pubStatsItem.optLong("bandwidth", 0);
		}
	}
	/**
	 * Rebuild entries count in both directions, but their bandwidth goes only into outBandwidth.
	 */
	public void sumRebuild(final JSONArray json){
		JSONArray rebuildStatsArray = JsonArrayUtils.findArrayByKey(json,"rebuild");
		if (rebuildStatsArray == null){
			return;
		}
		JSONObject rebuildStatsItem;
		for (int i=0; i<rebuildStatsArray.length(); i++){
			rebuildStatsItem = (JSONObject) rebuildStatsArray.get(i);
			this.messagesReceived += rebuildStatsItem.optInt("recvCount", 0);
			this.messagesReceivedSize += rebuildStatsItem.optLong("recvSize",0);
			this.messagesSent += rebuildStatsItem.optInt("sendCount", 0);
			this.messagesSentSize += rebuildStatsItem.optLong("sendSize",0);
			this.outBandwidth += rebuildStatsItem.optLong("bandwidth", 0);
		}
	}

	/**
	 * Clears loss tracking, then calls Main.stopAll; onTimeout returns straight after, so no
	 * report is built on that tick and getJson keeps the previous one.
	 */
	public void resetCounters(){
		this.packageLost=0;
		this.lastLostTime = 0L;
		Main.stopAll();
	}
	/**
	 * Until this is called, system_launch_time is reported as 0.
	 */
	public void markLaunch(){
		this.launchTime = System.currentTimeMillis();
	}

	@Override
	public void onTimeout(final long now) {
		int d = TimeUtils.currentDateInt();
		// A new day triggers resetCounters and skips this tick's report.
		if (this.utilVersion != d){
			this.utilVersion=d;
			this.resetCounters();
			return;
		}
		this.currentTime = now;
		// Without a host name no report is built, and getJson returns the last one, or null if
		// none was ever built.
		if (this.hostInfo.getHostName() != null){
			this.lastJson = new JSONObject();
			this.lastJson.put("host", this.hostInfo.getHostName());
			this.hostInfo.fillReport(this.lastJson);
			Main.updateAll(this.lastJson);
			this.fillStats(this.lastJson);
		}
	}
}
