/*
 * Keeps one session per route group that serves the configured category and drives only the active
 * one. configure creates the master session and any slave sessions, then picks the active one by
 * the index the RoutingTable stores for the category. onTick opens the active session at the
 * configured time of day. onError and onClose switch to another session and write the new index
 * back, so later selections follow it. lastActiveTime marks connection or message activity and
 * gates both opening and switching.
 */
package com.rennetra.lddsidc.routing;

import com.rennetra.lddsidc.auth.AuthManager;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.session.Session;
import com.rennetra.lddsidc.session.SessionFactory;
import com.rennetra.lddsidc.thread.vss.RebuildClientThread;
import com.rennetra.lddsidc.timeout.ConversationGroup;
import com.rennetra.lddsidc.timeout.ConversationListener;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.net.URI;
import java.nio.channels.Selector;

import org.json.JSONObject;

/**
 * 支持路由
 */
public class ConversationSession extends ConversationGroup {
	private RoutingTable routingTable;
	private Integer category;
	/**
	 * Time of day in milliseconds of the last connect or handled message; -1 means no activity
	 * since the last reset.
	 */
	private int lastActiveTime = -1;
	private int timeOffset;
	private int messageType;

	public ConversationSession(Selector selector, MessagePool ioContext, ConversationListener listener, RoutingTable routingTable) {
		super(selector, ioContext, listener);
		this.routingTable = routingTable;
		monitor = null;
	}

	@Override
	public boolean configure(JSONObject jo) {
		// Start time of day, derived from an hhmm value; 0 means the session opens as soon as
		// configure finishes.
		timeOffset = TimeUtils.hhmmToMillis(jo.optInt("time", 0));
		JSONObject params = jo.getJSONObject("params");
		category = params.getInt("category");
		messageType = params.getInt("messageType");
		String masterURI = routingTable.getUriAt(category, 0);
		if (masterURI == null) {
			LogQ.error("cannot get masterURI from category: " + category);
			return false;
		}
		jo.put("uri", masterURI);
		conversations.add(createConversation(jo, "conversation"));
		// The master session is required: a category with no configurable master fails the whole
		// configure.
		if (conversations.get(0) == null) {
			return false;
		}
		for (int i = 0; i <= routingTable.getMaxSlaveNum(); ++i) {
			String slaveURI = routingTable.getUriAt(category, i + 1);
			if (slaveURI != null) {
				jo.put("uri", slaveURI);
				if (createConversation(jo, "conversation") != null) {
					conversations.add(createConversation(jo, "conversation"));
				}
			}
		}

		// Selection reuses the index another session may have stored for this category, so all
		// sessions of a category follow the same route after a switch.
		int index = routingTable.getCategoryIndex(category);
		active = (Session) conversations.get(index);
		if (timeOffset == 0) {
			active.open();
		}
		return true;
	}

	@Override
	public Session createConversation(JSONObject jo, String key) {
		// Also sets active as a side effect; configure later overrides it with the routed choice.
		active = SessionFactory.create(jo.getString("conversation"), false, selector, ioContext, this, null);
		if (!active.configure(jo)) {
			return null;
		}
		return active;
	}

	@Override
	public void onTick(long now) {
		if (active == null) {
			return;
		}
		if (timeOffset >= 0) {
			// Opens only once the start time is reached and while no activity newer than the start
			// time has been recorded. For message type 1201 with credentials present, opening
			// waits until a token exists.
			if (TimeUtils.millisOfDay(now) >= timeOffset && timeOffset > lastActiveTime) {
				if (messageType == 1201) {
					AuthManager auth = AuthManager.getInstance();
					if (auth.hasCredentials()) {
						if (auth.getToken() != null) {
							active.open();
						}
					} else {
						active.open();
					}
				} else {
					active.open();
				}
			}
			// A time of day below lastActiveTime means the day rolled over; for a
			// RebuildClientThread listener, a tick more than 5000 ms after the last activity also
			// triggers a reset. Either way the active session is chosen again from the routing
			// table.
			if (TimeUtils.millisOfDay(now) < lastActiveTime || (TimeUtils.millisOfDay(now) > lastActiveTime + 5000 && listener instanceof RebuildClientThread)) {
				// 按路由表重新选择当前会话
				lastActiveTime = -1;
				int index = routingTable.getCategoryIndex(category);
				active = (Session) conversations.get(index);
			}
		}
		active.onTick(now);
	}

	@Override
	public void onConnect(URI uri, String targetURI) {
		lastActiveTime = TimeUtils.millisOfDay(System.currentTimeMillis());
		super.onConnect(uri, targetURI);
	}

	@Override
	public void onMessage(PooledMessage message) {
		if (listener.handleResult(this, message)) {
			lastActiveTime = TimeUtils.millisOfDay(System.currentTimeMillis());
		}
	}

	@Override
	public void onError(LoggedException ex) {
		if (monitor != null) {
			monitor.onError(ex);
		}
		LogQ.debug(ex);
		// Switches only while no activity has been recorded, so an error after a working
		// connection keeps the current route.
		if (lastActiveTime < 0) {
			int nextIndex = exchangeConversation();
			routingTable.setCategoryIndex(category, nextIndex);
		}
	}

	@Override
	public void onClose() {
		active.stop();
		if (lastActiveTime < 0) {
			int nextIndex = exchangeConversation();
			routingTable.setCategoryIndex(category, nextIndex);
		}
	}

}
