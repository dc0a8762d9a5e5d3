/*
 * Runs a relay thread in which one SubscriptionManager acts as publisher for everything. configure
 * opens the selector and message pool, builds the publisher on them, then creates one
 * ScheduledGroup per "sub" entry sharing that publisher, and finally the listeners. Each accepted
 * socket becomes a ParamConversation registered with the publisher. Timeouts, resets and reports
 * are forwarded to the subscribers and the publisher.
 */
package com.rennetra.lddsidc.thread.relay;

import com.rennetra.lddsidc.cache.HandlerGroup;
import com.rennetra.lddsidc.cache.SubscriptionManager;
import com.rennetra.lddsidc.conversation.ParamConversation;
import com.rennetra.lddsidc.conversation.ScheduledGroup;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.thread.ListenerThread;

import java.nio.channels.SocketChannel;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealtimeThread extends ListenerThread {
	protected SubscriptionManager publisher;

	private HandlerGroup subscribers = new HandlerGroup();

	@Override
	public boolean configure(JSONObject cfg) {
		// Defaults to 1000 when intervalTime is absent.
		this.tickInterval = cfg.optInt("intervalTime", 1000);
		if (!openSelector()) {
			LogQ.error("RealtimeThread init selector error");
			return false;
		}

		if (!initMessagePool(cfg)) {
			LogQ.error("RealtimeThread init messagepool error");
			return false;
		}

		// Built here because it needs the selector and pool, and initSubscribers passes it to
		// every group.
		this.publisher = new SubscriptionManager(this.selector, this.messagePool);
		if (!this.publisher.configure(cfg)) {
			LogQ.error("RealtimeThread init pub error");
			return false;
		}

		if (!initSubscribers(cfg)) {
			LogQ.error("RealtimeThread init sub error");
			return false;
		}

		return initListeners(cfg);
	}

	public boolean initSubscribers(JSONObject cfg) {
		// Without a "sub" key this returns false, so configure fails.
		if (cfg.has("sub")) {
			CategoryChecker checker = new CategoryChecker();
			JSONArray subArray = cfg.getJSONArray("sub");
			// The whole array is validated first, and the -1 entry may get its categoryList
			// rewritten before the groups read it.
			if(!checker.parseCategories(subArray, "sub")) {
				LogQ.error(checker.getErrorMessage());
				return false;
			}
			for (int i = 0; i < subArray.length(); i++) {
				ScheduledGroup subHandler = new ScheduledGroup(this.selector, this.messagePool, this.publisher);
				// A failing entry stops the loop; groups already added stay in subscribers.
				if (!subHandler.configure(subArray.getJSONObject(i)))
					return false;
				this.subscribers.add(subHandler);
			}
			return true;
		}
		return false;
	}

	@Override
	public void onTimeout(long nowMS) {
		this.subscribers.onTimeout(nowMS);
		this.publisher.onTimeout(nowMS);
	}

	@Override
	public void reset() {
		this.listeners.reset();
		this.messagePool.reset();
		this.subscribers.reset();
		this.publisher.reset();
	}

	@Override
	public boolean fillReport(JSONObject json) {
		this.listeners.fillReport(json);
		this.messagePool.fillReport(json);
		this.subscribers.fillReport(json);
		this.publisher.fillReport(json);
		super.fillReport(json);
		return true;
	}

	@Override
	public boolean accept(SocketChannel channel, JSONObject cfg) {
		ParamConversation subConversation = new ParamConversation(this.selector, this.messagePool, this.publisher, channel);
		if (subConversation.configure(cfg)) {
			this.publisher.register(subConversation);
			return true;
		}
		return false;
	}
}
