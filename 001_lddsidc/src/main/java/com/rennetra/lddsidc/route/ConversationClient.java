/*
 * Runs a set of network sessions for one data category: the master URI from AddressBook first,
 * then any slave URIs, with current pointing at the session in use. Sessions start at once when no
 * time is configured, or from onTimeout once the time of day reaches the deadline. lastActiveTime
 * records the last connection or handled message; while it is still -1, errors and closes call
 * switchConversation.
 */
package com.rennetra.lddsidc.route;

import com.rennetra.lddsidc.auth.ClientIdentity;
import com.rennetra.lddsidc.binary.ConnectionFactory;
import com.rennetra.lddsidc.binary.NetworkSession;
import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.conversation.ConversationGroup;
import com.rennetra.lddsidc.conversation.ConversationListener;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.net.URI;
import java.nio.channels.Selector;

import org.json.JSONObject;

public class ConversationClient extends ConversationGroup {
	/**
	 * Start time in day milliseconds from an hhmm value; 0 begins the master session inside
	 * configure.
	 */
	private int deadline = 0;
	/**
	 * -1 until a connection or handled message; reset when the day wraps.
	 */
	private int lastActiveTime = -1;
	private int messageType;
	private AddressBook addressBook;

	public ConversationClient(Selector selector, MessagePool pool, ConversationListener listener, AddressBook addressBook) {
		super(selector, pool, listener);
		this.addressBook = addressBook;
		recorder = null;
	}
	
	@Override
	public boolean configure(JSONObject config) {
		deadline = TimeUtils.hhmmToMillis(config.optInt("time", 0));
		JSONObject params = config.getJSONObject("params");
		int category = params.getInt("category");
		messageType = params.getInt("messageType");
		String uri = addressBook.getUri(category, 0);
		if (uri == null) {
			LogQ.error("can not get masterURI from category:" + category);
			return false;
		}
		config.put("uri", uri);
		conversations.add(createConversation(config, "conversation"));
		if (conversations.get(0) == null) {
			return false;
		}
		// Asks for levels 1 to maxSlaveNum+1, so every slave group the book can hold is tried;
		// slaves that fail to configure are left out.
		for (int slave = 0; slave <= addressBook.getMaxSlaveNum(); slave++) {
			String slaveUri = addressBook.getUri(category, slave + 1);
			if (slaveUri != null) {
				config.put("uri", slaveUri);
				if (createConversation(config, "conversation") != null) {
					conversations.add(createConversation(config, "conversation"));
				}
			}
		}
		// createConversation also assigns current, so it is set back here to the master session.
		current = (NetworkSession) conversations.get(0);
		if (deadline == 0) {
			current.begin();
		}
		return true;
	}

	@Override
	public NetworkSession createConversation(JSONObject config, String name) {
		current = ConnectionFactory.createConnection(config.getString("conversation"), false, selector, endpoint, this, null);
		if (!current.configure(config))
			return null;
		return current;
	}
	
	@Override
	public void onTimeout(long now) {
		if (current == null) {//if current is not started, ignore it.
			return;
		}
		if (deadline >= 0) {
			// Begins once a day: the deadline has passed and nothing has been active since it.
			// With deadline 9:15 and lastActiveTime -1, a tick at 9:15 begins; a connection then
			// sets lastActiveTime past the deadline, stopping further begins.
			if (TimeUtils.toDayMillis(now) >= deadline && deadline > lastActiveTime) {
				// For messageType 1201 an authenticated identity without a token holds the start
				// back; an unauthenticated one still begins.
				if (messageType == 1201) {
					ClientIdentity id = ClientIdentity.getInstance();
					if (id.isAuthenticated()) {
						if (id.getToken() != null)
							current.begin();
					} else
						current.begin();
				} else {
					current.begin();
				}
			}
			// A time of day below the last activity means midnight passed, so the day's start is
			// armed again.
			if (TimeUtils.toDayMillis(now) < lastActiveTime) {
				lastActiveTime = -1;
			}
		}
		current.onTimeout(now);
	}
	
	@Override
	public void onConnected(URI uri, String options) {
		lastActiveTime = TimeUtils.toDayMillis(System.currentTimeMillis());
		super.onConnected(uri, options);
	}
	
	@Override
	public void onMessage(PooledMessage message) {
		// Only a message the listener accepts counts as activity.
		if (listener.handleMessage(this, message)) {
			lastActiveTime = TimeUtils.toDayMillis(System.currentTimeMillis());
		}
	}
	
	@Override
	public void onError(LoggedException exception) {
		if (recorder != null) recorder.record(exception);
		LogQ.logException(exception);
		// Switching happens only before any activity; later errors stay with the current session.
		if (lastActiveTime < 0)
			switchConversation();
	}
	
	@Override
	public void onClosed() {
		current.end();
		if (lastActiveTime < 0)
			switchConversation();
	}
}
