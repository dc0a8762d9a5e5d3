package com.rennetra.lddsidc.conversation;

import com.rennetra.lddsidc.auth.ClientIdentity;
import com.rennetra.lddsidc.binary.NetworkSession;
import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.stats.SubStats;

import java.nio.channels.Selector;

import org.json.JSONObject;

/**
 * Group whose current connection starts and stops with the time window, and which falls back to
 * the master outside the window.
 */
public class ScheduledGroup extends ConversationGroup implements ScheduleListener {

	private TimeWindowSchedule schedule;

	public ScheduledGroup(Selector selector, MessagePool endpoint, ConversationListener listener) {
		super(selector, endpoint, listener);
		schedule = null;
		recorder = new SubStats();
	}

	@Override
	public boolean configure(JSONObject conf) {
		schedule = new TimeWindowSchedule(this);
		schedule.configure(conf);
		return super.configure(conf);
	}

	@Override
	public void onActive() {
		ClientIdentity identity = ClientIdentity.getInstance();
		// Begins only when no authentication is needed or a token is already held.
		if ((!identity.isAuthenticated()) || identity.getToken() != null) {
			current.begin();
		}
	}

	@Override
	public void onInactive() {
		current.end();
		// Going back to the master clears switchable, so the first switch request after that is
		// skipped.
		if (current != conversations.get(0)) {
			current = (NetworkSession) conversations.get(0);
			switchable = false;
		}
	}

	@Override
	public void onTimeout(long curTime) {
		// The connection timeout runs before the schedule, the reverse of TimedConversation.
		super.onTimeout(curTime);
		if (schedule != null) {
			schedule.onTimeout(curTime);
		}
	}
}
