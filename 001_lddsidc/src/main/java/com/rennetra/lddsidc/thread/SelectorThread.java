/*
 * Base for a thread that owns an NIO selector and a message pool. run loops until interrupted or
 * until select fails: each pass polls the selector with a 1 ms timeout, hands every ready key to
 * the handler attached to it, then calls onTimeout at most once per tickInterval. Subclasses must
 * call openSelector and initMessagePool, normally from configure, before the thread starts.
 * fillReport appends this thread's liveness and class name to a shared "thread" entry in the
 * report.
 */
package com.rennetra.lddsidc.thread;

import com.rennetra.lddsidc.boot.Configurable;
import com.rennetra.lddsidc.boot.SelectionHandler;
import com.rennetra.lddsidc.boot.SelectionListener;
import com.rennetra.lddsidc.boot.TimeoutListener;
import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.stats.StatsReport;
import com.rennetra.lddsidc.utils.JsonArrayUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SelectorThread extends Thread implements Configurable, TimeoutListener, StatsReport {
	protected Selector selector;
	protected MessagePool messagePool;
	/**
	 * Earliest time of the next tick: the last tick time plus tickInterval; a tick fires only when
	 * now is strictly greater.
	 */
	private long lastRunTime = 0;
	protected long tickInterval = TimeUtils.secondsToMillis(1);
	protected static final Logger log = Logger.getLogger(SelectorThread.class);

	@Override
	public abstract void onTimeout(long now);

	@Override
	public boolean fillReport(JSONObject report) {
		JSONArray items = JsonArrayUtils.getOrCreateArray("item", report);
		// An existing "thread" array is reused, so several threads filling the same report add to
		// one list, which is then written back under the same key.
		JSONArray threads = JsonArrayUtils.findArrayByKey(items, "thread");
		if (threads == null) {
			threads = new JSONArray();
		}
		JSONObject data = new JSONObject();
		data.put("status", this.isAlive());
		data.put("class", getClass().toString());
		threads.put(data);
		JsonArrayUtils.putKeyValue(items, "thread", threads);
		return true;
	}

	public boolean initMessagePool(JSONObject config) {
		if (config.has("messagePool")) {
			this.messagePool = new MessagePool();
			// The pool object is assigned before configure, so the field is non-null even when
			// configure returns false.
			return this.messagePool.configure(config.getJSONObject("messagePool"));
		}
		LogQ.e(new LoggedException("config not find messagPool"));
		return false;
	}

	protected boolean openSelector() {
		try {
			this.selector = Selector.open();
			return true;
		} catch (IOException ie) {
			LogQ.e(new LoggedException("Selector Initialize Error", ie));
			return false;
		}
	}

	private boolean isKeyValid(SelectionKey key) {
		// A closed channel or an invalid key is routed to onDisconnect instead of the I/O
		// callbacks.
		if (!key.channel().isOpen()) {
			return false;
		}
		if (!key.isValid()) {
			return false;
		}
		return true;
	}

	private boolean dispatchKeys() throws IOException {
		// The 1 ms timeout keeps select from blocking, so maybeTick still runs when there is no
		// traffic.
		if (this.selector.select(1) > 0) {
			Set keys = this.selector.selectedKeys();
			Iterator it = keys.iterator();
			while (it.hasNext()) {
				SelectionKey key = (SelectionKey) it.next();
				// Selected keys must be removed by hand; otherwise the selector reports the same
				// key again on the next select.
				it.remove();
				if (!isKeyValid(key)) {
					((SelectionListener) key.attachment()).onDisconnect(key);
					continue;
				}
				// Only one callback runs per key per pass, in the order read, write, accept,
				// connect; accept keys carry a SelectionHandler, all others a SelectionListener.
				if (key.isReadable()) {
					((SelectionListener) key.attachment()).onRead(key);
				} else if (key.isWritable()) {
					((SelectionListener) key.attachment()).onWrite(key);
				} else if (key.isAcceptable()) {
					((SelectionHandler) key.attachment()).onSelect(key);
				} else if (key.isConnectable()) {
					((SelectionListener) key.attachment()).onConnect(key);
				}
			}
			return true;
		}
		return false;
	}

	// Calls onTimeout once per tick interval, or again if the clock jumped backwards
	private void maybeTick() {
		long now = System.currentTimeMillis();
		// Example: with tickInterval 1000, a tick at now=5000 sets lastRunTime to 6000, so the
		// next tick is at 6001 or later; if the clock is set back to 4000 (below 6000-1000), it
		// ticks at once.
		if ((lastRunTime < now) || (now < lastRunTime - tickInterval)) {
			lastRunTime = now + tickInterval;
			onTimeout(now);
		}
	}

	@Override
	public void run() {
		try {
			// Thread.interrupted clears the flag as it checks it; an IOException out of
			// dispatchKeys breaks the loop, and any other exception ends run through the outer
			// catch.
			while (!Thread.interrupted()) {
				try {
					dispatchKeys();
					maybeTick();
				} catch (IOException e) {
					LogQ.e(new LoggedException("select error,exit thread", e));
					break;
				}
			}
		} catch (Exception e) {
			log.error("NioThread.run() error:", e);
		}
	}
}
