/*
 * Single conversation whose session is started and ended by a time-window schedule. The schedule
 * receives each timeout tick before the session and calls back onActive and onInactive, which
 * begin and end the session. It always records with PubStats and reads its category mask from the
 * first master entry's params.
 */
package com.rennetra.lddsidc.conversation;

import com.rennetra.lddsidc.stats.PubStats;
import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.utils.BitMask;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimedConversation extends Conversation implements ScheduleListener {
	private long categoryMask = 0;
	private TimeWindowSchedule schedule;

	public TimedConversation(Selector selector, MessagePool reactor, ConversationListener listener, SocketChannel channel) {
		// The channel argument is not passed on; the base class gets null instead.
		super(selector, reactor, listener, null);
		schedule = null;
		recorder = new PubStats();
	}

	@Override
	public boolean configure(JSONObject conf) {
		// A new schedule is built on every configure call before the conversation key is checked,
		// so onTimeout has a schedule even when configuration then fails.
		schedule = new TimeWindowSchedule(this);
		schedule.configure(conf);
		if (conf.has("conversation")) {
			// Once conversation is present, a master array with a params object is required, and
			// org.json throws JSONException if either is missing. Without categoryList, the mask
			// comes from bitOf(category), even when category is 0.
			JSONArray clients = conf.getJSONArray("master");
			JSONObject clientConf = clients.getJSONObject(0);
			JSONObject paramConf = clientConf.getJSONObject("params");
			int category = paramConf.optInt("category", 0);
			if (paramConf.has("categoryList")) {
				categoryMask = BitMask.parseBitmask(paramConf.getString("categoryList"), ",");
			} else {
				categoryMask = BitMask.bitOf(category);
			}
			return super.configure(conf);
		}
		return false;
	}

	public long getCategoryMask() {
		return categoryMask;
	}

	@Override
	public void onTimeout(long curTime) {
		schedule.onTimeout(curTime);
		super.onTimeout(curTime);
	}

	@Override
	public void onActive() {
		conversation.begin();
	}

	@Override
	public void onInactive() {
		conversation.end();
	}

}
