/*
 * Runs a monitoring selector thread that accepts TCP connections and pushes status and alert JSON
 * to a set of outbound publisher conversations. configure opens the selector and message pool
 * first, because the listeners and publishers are both built from them. The base loop calls
 * onTimeout on a 100 ms tick; once per report interval that drives the publishers' and accepted
 * connections' timers, advances the stats collector and publishes its status. Every tick it also
 * turns queued WARN and ERROR log entries into alerts. Requests from accepted clients are
 * discarded, and connections stay in the map from accept until their close callback.
 */
package com.rennetra.lddsidc.thread;

import com.rennetra.lddsidc.binary.HttpStatusSession;
import com.rennetra.lddsidc.boot.TimeoutListener;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.auth.ClientIdentity;
import com.rennetra.lddsidc.conversation.Conversation;
import com.rennetra.lddsidc.conversation.ConversationListener;
import com.rennetra.lddsidc.conversation.Session;
import com.rennetra.lddsidc.conversation.TimedConversation;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LogQ.LogLevel;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.stats.StatsCollector;
import com.rennetra.lddsidc.utils.JsonArrayUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.net.URI;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorThread extends ListenerThread implements ConversationListener {
	/**
	 * Outbound conversations built from the "pub" config; every status and alert message is sent
	 * to each one.
	 */
	private final List publishers = new ArrayList();
	private ConcurrentHashMap connections = new ConcurrentHashMap();
	private LddsCodec messageWriter = new LddsCodec();
	/**
	 * Last assigned connection ID; it is pre-incremented, so the first ID is 1.
	 */
	private int connectionId = 0;
	private long nextRunTime = 0;
	private long reportInterval = TimeUtils.secondsToMillis(1);

	@Override
	public boolean configure(JSONObject config) {
		if (!openSelector()) {
			LogQ.error("RealtimeThread init selector error");
			return false;
		}

		if (!initMessagePool(config)) {
			LogQ.error("RealtimeThread init messagepool error");
			return false;
		}

		if (!initListeners(config)) {
			return false;
		}

		messageWriter.setCompressEnabled(config.optBoolean("compress", true));
		// A 100 ms tick makes onTimeout run about ten times a second; the report work is gated
		// separately by reportInterval, 5000 ms by default, so roughly every 50th tick runs it.
		tickInterval = 100;
		reportInterval = TimeUtils.secondsToMillis(config.optInt("interval",5));
		if (config.has("html")) {
			HttpStatusSession.loadTemplate(config.getString("html"));
		}
		if (config.has("pub")) {
			JSONArray publish = config.getJSONArray("pub");
			for (int i = 0; i < publish.length(); i++) {
				// Publishers are created with no channel, unlike accepted connections, which get
				// the accepted SocketChannel.
				TimedConversation conn = new TimedConversation(selector, messagePool, this, null);
				if (!conn.configure(publish.getJSONObject(i))) {
					return false;
				}
				publishers.add(conn);
			}
		}
		return true;
	}

	@Override
	public void onTimeout(long now) {
		// Runs once per report interval, or again if the clock jumped backwards
		if ((nextRunTime < now) || (now < nextRunTime - reportInterval)) {
			// Example: with a 5000 ms interval, a run at now=10000 sets nextRunTime to 15000,
			// ticks up to 15000 skip, and 15001 runs; if the clock drops to 9000 (below
			// 15000-5000) it runs at once.
			nextRunTime = now + reportInterval;
			for (Iterator it = publishers.iterator(); it.hasNext();) {
				((TimedConversation) it.next()).onTimeout(now);
			}
			for (Iterator it = connections.values().iterator(); it.hasNext();) {
				((TimeoutListener) it.next()).onTimeout(now);
			}
			StatsCollector.getInstance().onTimeout(now);
			pushStatus();
		}

		// Forward queued warnings and errors to the publishers as alerts
		LoggedException ex;
		// The queue is drained on every tick, not only on report ticks; entries that buildAlert
		// rejects are simply dropped.
		while ((ex = LogQ.pollException()) != null) {
			JSONObject alert = buildAlert(ex);
			if (alert != null) {
				publish(alert);
			}
		}
	}

	@Override
	public void reset() {
		for (Iterator it = publishers.iterator(); it.hasNext();) {
			((TimedConversation) it.next()).reset();
		}
	}

	@Override
	public boolean fillReport(JSONObject report) {
		for (Iterator it = publishers.iterator(); it.hasNext();) {
			((TimedConversation) it.next()).fillReport(report);
		}
		listeners.fillReport(report);
		messagePool.fillReport(report);
		super.fillReport(report);
		return true;
	}

	public void pushStatus() {
		JSONObject status = StatsCollector.getInstance().getJson();
		if (status != null) {
			publish(status);
		}
	}

	private JSONObject buildAlert(LoggedException ex) {
		// Only WARN and ERROR entries become alerts, with alertLevel 1 for WARN and 2 for ERROR.
		if (!((ex.getLevel() == LogLevel.WARN) || (ex.getLevel() == LogLevel.ERROR))) {
			return null;
		}
		int warnlevel = 0;
		if (ex.getLevel() == LogLevel.WARN) {
			warnlevel = 1;
		} else {
			warnlevel = 2;
		}
		String ipaddr = ClientIdentity.getInstance().getIP();
		String hostname = ClientIdentity.getInstance().getHostName();
		int warntype = 0;
		// Type codes: NETWORK 1, HARDWARE 3, DATA 4, OTHER 5; any other alert type maps to 2.
		switch (ex.getAlertType()) {
			case NETWORK:
				warntype = 1;
				break;
			case OTHER:
				warntype = 5;
				break;
			case HARDWARE:
				warntype = 3;
				break;
			case DATA:
				warntype = 4;
				break;
			default:
				warntype = 2;
		}

		JSONObject root = new JSONObject();
		// The alert object ends up at root.item[0].value, under fixed host and key strings.
		root.put("host", "Exception_Host");

		JSONArray items = JsonArrayUtils.getOrCreateArray("item", root);
		JSONObject item = new JSONObject();
		item.put("key", "alert_key");

		JSONObject alert = new JSONObject();
		// The ipaddress and hostName fields are omitted when ClientIdentity has no value for them.
		if (ipaddr != null) {
			alert.put("ipaddress", ipaddr);
		}
		if (hostname != null) {
			alert.put("hostName", hostname);
		}
		alert.put("alertInfo", ex.getMessage());
		alert.put("alertLevel", warnlevel);
		alert.put("alertType", warntype);

		item.put("value", alert);
		items.put(item);
		return root;
	}

	private void publish(JSONObject message) {
		// The message is encoded once into one pooled buffer; each publisher gets its own retain
		// before send, and the final release drops this method's reference, so with no publishers
		// the buffer is released straight away.
		PooledMessage data = messagePool.allocate();
		messageWriter.writeText(data, message.toString());
		for (Iterator it = publishers.iterator(); it.hasNext();) {
			data.retain();
			((TimedConversation) it.next()).send(data);
		}
		data.release();
	}

	@Override
	public boolean accept(SocketChannel channel, JSONObject config) {
		Conversation conn = new Conversation(selector, messagePool, this, channel);
		// The ID is assigned and the connection stored only after configure succeeds; false tells
		// the caller the channel was not accepted.
		if (conn.configure(config)) {
			conn.setID(++connectionId);
			connections.put(connectionId, conn);
			// Once an ID above 10000000 has been handed out (10000001), the counter resets so the
			// next ID is 1 again.
			if (connectionId > 10000000) {
				connectionId = 0;
			}
			return true;
		}
		return false;
	}

	@Override
	public void onConnectionOpen(Session session, URI uri, String protocol) {
	}

	@Override
	public boolean onRequest(Session session, PooledMessage request) {
		if (request != null) {
			// Request buffers from monitor clients are released unread.
			request.release();
		}
		return false;
	}

	@Override
	public void onConnectionClose(Session session, URI uri, String protocol) {
		// Removal stops onTimeout from reaching this connection.
		connections.remove(session.getID());
	}

}
