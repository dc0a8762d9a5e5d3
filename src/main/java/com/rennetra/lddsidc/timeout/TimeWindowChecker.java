/*
 * Every interval it checks whether the tick time falls inside any configured time window and
 * reports the result to its listener as alive or timed out. The windows come from pipe-separated
 * hhmm lists, where the nth start pairs with the nth end.
 */
package com.rennetra.lddsidc.timeout;

import com.rennetra.lddsidc.boot.JsonConfigurable;
import com.rennetra.lddsidc.boot.TickListener;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class TimeWindowChecker implements JsonConfigurable, TickListener {
	private long nextTime;
	private long interval;
	private ArrayList startTimes;
	private ArrayList endTimes;
	private TimeoutListener listener;

	public TimeWindowChecker(TimeoutListener listener) {
		this.nextTime = 0;
		this.interval = TimeUtils.secondsToMillis(10);
		this.startTimes = new ArrayList();
		this.endTimes = new ArrayList();
		this.listener = listener;
	}

	@Override
	public boolean configure(JSONObject conf) {
		// For example, startTime "0800|1300" and endTime "1130|1700" give two windows; lists of
		// different lengths make configure return false.
		String hhmmArray = conf.optString("startTime", "0");
		String[] startTimeStrings = hhmmArray.split("\\|");
		hhmmArray = conf.optString("endTime", "0");
		String[] endTimeStrings = hhmmArray.split("\\|");
		for (String start : startTimeStrings) {
			startTimes.add(TimeUtils.hhmmToMillis(Integer.parseInt(start)));
		}
		for (String end : endTimeStrings) {
			endTimes.add(TimeUtils.hhmmToMillis(Integer.parseInt(end)));
		}
		if (startTimes.size() != endTimes.size()) {
			return false;
		}
		// The value is in milliseconds and replaces the 10-second default set by the constructor.
		interval = conf.optInt("intervalTime", 10000);
		return true;
	}

	@Override
	public void onTick(long curTime) {
		// nextTime starts at 0, so the first tick always reports.
		if (nextTime < curTime) {
			if (TimeUtils.inAnyTimeRange(curTime, startTimes, endTimes)) {
				listener.onAlive();
			} else {
				listener.onTimedOut();
			}
			nextTime = curTime + interval;
		}
	}
}
