/*
 * Sets up and tears down TCP server listeners for a selector thread. initListeners builds one
 * listener per entry of the "listener" config array, each tied to this thread's selector and using
 * this thread as its connection filter. run adds cleanup after the base select loop returns: it
 * closes the listeners, then the selector, then releases the message pool. The selector must be
 * opened before initListeners, because each listener is built with the current selector.
 */
package com.rennetra.lddsidc.thread;

import com.rennetra.lddsidc.cache.HandlerGroup;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.net.ConnectionFilter;
import com.rennetra.lddsidc.net.TcpServerListener;
import com.rennetra.lddsidc.thread.relay.CategoryChecker;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ListenerThread extends SelectorThread implements ConnectionFilter {
	protected HandlerGroup listeners = new HandlerGroup();

	public boolean initListeners(JSONObject config) {
		if (config.has("listener")) {
			JSONArray listens = config.getJSONArray("listener");
			CategoryChecker checker = new CategoryChecker();
			// The whole array is checked by CategoryChecker before any listener is built; if the
			// check fails, its message is logged and nothing is created.
			if (!checker.parseCategories(listens, "listener")) {
				LogQ.error(checker.getErrorMessage());
				return false;
			}
			for (int i = 0; i < listens.length(); i++) {
				TcpServerListener listener = new TcpServerListener(selector, this);
				// A configure failure returns false at once, and listeners already added remain in
				// the group.
				if (!listener.configure(listens.getJSONObject(i))) {
					return false;
				}
				listeners.add(listener);
			}
		}
		return true;
	}

	@Override
	public void run() {
		try {
			// super.run returns only after the select loop ends, on interrupt or a select error,
			// so the cleanup below runs after the last dispatch.
			super.run();
			LogQ.info(getClass().toString() + " close " + listeners.size() + " ServerSocketChannel.");
			for (int i = 0; i < listeners.size(); i++) {
				TcpServerListener listener = (TcpServerListener) listeners.get(i);
				listener.close();
			}
			if (this.selector != null) {
				try {
					this.selector.close();
					// Nulling the field makes the null check above skip a second close.
					this.selector = null;
				} catch (IOException ie) {
					LogQ.e(new LoggedException("Close Selector Error", ie));
				}
			}
			this.messagePool.release();
			System.gc();
		} catch (Exception e) {
			log.error("NioServerThread.run() error:", e);
		}
	}
}
