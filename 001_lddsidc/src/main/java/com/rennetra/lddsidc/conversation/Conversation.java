/*
 * Wraps one network session built from JSON config and stands between it and the rest of the
 * program. Timeouts, end requests and incoming messages go down to that session. Its connect,
 * disconnect, message, error and close callbacks come back here and go on to the listener, the
 * stats recorder and the log. configure must succeed before any call that reaches the session.
 */
package com.rennetra.lddsidc.conversation;

import com.rennetra.lddsidc.binary.ConnectionFactory;
import com.rennetra.lddsidc.binary.NetworkSession;
import com.rennetra.lddsidc.binary.SessionListener;
import com.rennetra.lddsidc.auth.ClientIdentity;
import com.rennetra.lddsidc.boot.Configurable;
import com.rennetra.lddsidc.boot.TimeoutListener;
import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.stats.AbstractStatsListener;
import com.rennetra.lddsidc.stats.StatsReport;

import java.net.URI;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.json.JSONArray;
import org.json.JSONObject;

public class Conversation implements Session, Configurable, TimeoutListener, SessionListener, StatsReport {

	/**
	 * Built in configure and null until then, so onTimeout, end, handleIncoming, onError and
	 * onClosed all need a successful configure first.
	 */
	protected NetworkSession conversation;
	private SocketChannel channel;
	private Selector selector;
	protected MessagePool reactor;
	protected ConversationListener listener;
	/**
	 * Null in this class; subclasses assign a stats recorder, and every stats call here is skipped
	 * while it is null.
	 */
	protected AbstractStatsListener recorder;

	private int id;

	public Conversation(Selector selector, MessagePool reactor, ConversationListener listener, SocketChannel channel) {
		this.id = 0;

		this.selector = selector;
		this.reactor = reactor;
		this.listener = listener;
		this.channel = channel;
	}

	@Override
	public int getID() {
		return id;
	}

	@Override
	public void setID(int id) {
		this.id = id;
	}

	@Override
	public void onTimeout(long curTime) {
		conversation.onTimeout(curTime);
	}

	@Override
	public boolean configure(JSONObject conf) {
		if (conf.has("conversation")) {
			// The conversation value picks the connection type, and the channel given to the
			// constructor is passed on with it.
			conversation = ConnectionFactory.createConnection(conf.getString("conversation"), true, selector, reactor, this, channel);
			if (conversation == null) {
				return false;
			}
			// When a master array is present, only its first entry configures the session;
			// otherwise the whole object is used, so both layouts are accepted.
			if (conf.has("master")) {
				JSONArray clients = conf.getJSONArray("master");
				return conversation.configure(clients.getJSONObject(0));
			} else {
				return conversation.configure(conf);
			}
		}
		return false;
	}

    @Override
	public void reset() {
    	if(recorder!=null) {
    		recorder.reset();
    	}
	}

	@Override
	public boolean fillReport(JSONObject statsList) {
		if(recorder != null) {
			return recorder.fillReport(statsList);
		}
		return true;
	}

	@Override
	public void onConnected(URI remote, String userName) {
		// A missing user name falls back to the process-wide client identity, so the listener, the
		// recorder and the log all see the same name.
		if (userName == null) {
			userName = ClientIdentity.getInstance().getName();
		}
		if (listener != null) {
			listener.onConnected(this, remote, userName);
		}
		if (recorder != null) {
			recorder.onConnected(remote, userName);
		}
		LogQ.info(getClass().toString() + " " + remote.toString() + " begin @" + userName);

	}

	@Override
	public void onDisconnected(URI remote, String userName) {
		if (listener != null) {
			listener.onDisconnected(this, remote, userName);
		}
		if (recorder != null) {
			recorder.onDisconnected(remote, userName);
		}
		LogQ.info(getClass().toString() + " " + remote.toString() + " end @" + userName);
	}

	@Override
	public void onMessage(PooledMessage msg) {
		// The listener takes the message; with no listener, the message is released here instead.
		if (listener != null) {
			listener.onMessage(this, msg);
		} else if (msg != null) {
			msg.release();
		}
		if (recorder != null) {
			recorder.onMessage(msg);
		}
	}

	@Override
	public void onError(LoggedException ex) {
		LogQ.logException(ex);
		conversation.end();
	}

    @Override
	public void onClosed() {
		LogQ.debug(getClass().getName() + " timeout,close.");
		conversation.end();
	}


    @Override
	public boolean end() {
		return conversation.end();
	}

    @Override
	public boolean handleIncoming(PooledMessage msg) {
    	// The recorder counts the message before the session handles it, and the session's result
    	// is returned unchanged.
    	if(recorder!=null) {
    		recorder.onMessage(msg);
    	}
		return conversation.handleIncoming(msg);
	}


}
