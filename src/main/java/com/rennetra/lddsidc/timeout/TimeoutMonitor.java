package com.rennetra.lddsidc.timeout;

import com.rennetra.lddsidc.auth.AuthManager;
import com.rennetra.lddsidc.metrics.SubInfo;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.session.Session;

import java.nio.channels.Selector;

import org.json.JSONObject;

/**
 * Group whose current connection starts and stops with the time window, and which falls back to
 * the master outside the window.
 */
public class TimeoutMonitor extends ConversationGroup implements TimeoutListener {

	private TimeWindowChecker schedule;

	public TimeoutMonitor(Selector selector, MessagePool endpoint, ConversationListener listener) {
		super(selector, endpoint, listener);
		schedule = null;
		monitor = new SubInfo();
	}

	@Override
	public boolean configure(JSONObject conf) {
		schedule = new TimeWindowChecker(this);
		if (!schedule.configure(conf))
			return false;
		return super.configure(conf);
	}

	@Override
	public void onAlive() {
		AuthManager identity = AuthManager.getInstance();
		// Begins only when no authentication is needed or a token is already held.
		if ((!identity.hasCredentials()) || identity.getToken() != null) {
			active.open();
		}
	}

	@Override
	public void onTimedOut() {
		active.stop();
		// Going back to the master clears canExchange, so the first switch request after that is
		// skipped.
		if (active != conversations.get(0)) {
			active = (Session) conversations.get(0);
			canExchange = false;
		}
	}

	@Override
	public void onTick(long curTime) {
		// The connection timeout runs before the schedule, the reverse of CategoryConnection.
		super.onTick(curTime);
		if (schedule != null) {
			schedule.onTick(curTime);
		}
	}
}
