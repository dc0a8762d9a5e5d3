/*
 * Keeps an ordered list of network sessions, built from a master entry and numbered slave entries,
 * and sends all work to the one marked current. When errors or closures occur, it fails over to
 * the next session in a ring. configure builds the list and must run before timeouts, end calls or
 * incoming data reach the group. Session callbacks come back here and go to the listener and the
 * stats recorder. Errors and closures call switchConversation, and the switchable and retry flags
 * let one failure after received traffic pass without a switch.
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationGroup implements Session, Configurable, TimeoutListener, SessionListener, StatsReport {

	/**
	 * The session that all work goes to; createConversation overwrites it while building, and
	 * configure then resets it to the first list entry.
	 */
	protected NetworkSession current;
	protected NetworkSession backup;
	protected NetworkSession fallback;
	/**
	 * Index 0 holds the master result, which may be null; later entries are slave sessions in key
	 * order.
	 */
	protected List conversations;
	/**
	 * Cleared by onMessage when retry is on; while it is cleared, the next switch request only
	 * sets it again, so that switch is skipped once.
	 */
	protected boolean switchable;
	protected boolean retry;

	protected Selector selector;
	protected MessagePool endpoint;
	protected AbstractStatsListener recorder;
	protected ConversationListener listener;

	private int id;
	private int maxSlaveNum;

	public ConversationGroup(Selector selector, MessagePool endpoint,ConversationListener listener) {
		this.current = null;
		this.backup = null;
		this.fallback = null;
		this.conversations = new ArrayList();
		this.switchable = true;
		this.retry = true;

		this.id = 0;
		
		this.maxSlaveNum = 10;
		
		this.selector = selector;
		this.endpoint = endpoint;
		this.listener = listener;
	}

	@Override
	public void setID(int id) {
		this.id = id;
	}

	@Override
	public int getID() {
		return this.id;
	}

	@Override
	public void onTimeout(long curTime) {
		current.onTimeout(curTime);
	}

	/**
	 * Builds one session from the array under the given key and returns it, or null when the key
	 * is absent or configuring fails. A two-entry array configures the same session with both
	 * entries in turn; any other length uses only entry 0.
	 */
	public NetworkSession createConversation(JSONObject conf, String mode) {
		if (conf.has(mode)) {
			JSONArray clients = conf.getJSONArray(mode);
			if(clients.length() == 2)
			{
				current = ConnectionFactory.createConnection(conf.getString("conversation"), false, selector, endpoint ,this, null);
				if (!current.configure(clients.getJSONObject(0)))
					return null;
				if (!current.configure(clients.getJSONObject(1)))
					return null;
				return current;
			}
			else {
				current = ConnectionFactory.createConnection(conf.getString("conversation"), false, selector, endpoint, this, null);
				if (!current.configure(clients.getJSONObject(0)))
					return null;
				return current;
			}
		}
		return null;
	}

	@Override
	public boolean configure(JSONObject conf) {
		retry = conf.optBoolean("retry", true);
		maxSlaveNum = conf.optInt("maxSlaveNum", 10);
		conversations.add(createConversation(conf, "master"));
		String mode = "slave";
		
		// Slave keys run slave, slave1, slave2 and so on up to slaveN, where N is maxSlaveNum;
		// with maxSlaveNum 2 that is slave, slave1 and slave2. Only keys that build a session add
		// one.
		for(int i=0; i<=maxSlaveNum; i++) {
			mode = "slave";
			if(i != 0) {
				mode += i;
			}
			
			if(createConversation(conf,mode) !=null) {
				conversations.add(createConversation(conf,mode));
			}
		}
		
		// A null master makes configuration fail even if slaves were built.
		if (conversations.get(0) == null) {
			return false;
		}
		current = (NetworkSession) conversations.get(0);
		return true;
	}

	@Override
	public void onConnected(URI remote, String userName) {
		if (userName == null) {
			userName = ClientIdentity.getInstance().getName();
		}
		if (recorder != null) {
			recorder.onConnected(remote, userName);
		}
		if (listener != null) {
			listener.onConnected(this, remote, userName);
		}
		LogQ.info(getClass().toString() + " " + remote.toString() + " begin @" + userName);
	}

	@Override
	public void onDisconnected(URI remote, String userName) {
		if (recorder != null) {
			recorder.onDisconnected(remote, userName);
		}
		if (listener != null) {
			int size = conversations.size();
			// The listener hears of a disconnect only when there is no alternative session or the
			// current one is the last in the list, that is, when the rotation has reached its end.
			if (size <= 1 || current == conversations.get(size-1)) {
				listener.onDisconnected(this, remote, userName);
			}
		}
		LogQ.info(getClass().toString() + " " + remote.toString() + " end @" + userName);
	}

	@Override
	public void onMessage(PooledMessage msg) {
		if (retry) {
			switchable = false;
		}
		if (listener != null) {
			listener.onMessage(this, msg);
		} else {
			// With no listener, the message is released here.
			msg.release();
		}
		if (recorder != null) {
			recorder.onMessage(msg);
		}
	}

	@Override
	public void onError(LoggedException ex) {
		if (recorder != null) {
			recorder.onError(ex);
		}
		LogQ.logException(ex);
		switchConversation();
	}

	@Override
	public void onClosed() {
		current.end();
		LogQ.debug(getClass().getName() + " timeout");
		switchConversation();
	}

	/**
	 * Moves current to the next list entry and wraps from the last to index 0; with three
	 * sessions, current at index 2 becomes index 0. It does nothing with one session or fewer.
	 * When traffic has cleared switchable, this call only sets it again. So with retry on, a
	 * message followed by an error leaves current unchanged, and a second error switches.
	 */
	public void switchConversation() {
		if (conversations.size() <= 1) {
			return;
		}
		if (switchable) {
			if (recorder != null) {
				recorder.incrementCount();
			}
			for (int i = 0; i < conversations.size(); i++) {
				if (current == conversations.get(i)) {
					LogQ.debug("the previous convs index :" + i);
					if (i == conversations.size() - 1) {
						current = (NetworkSession) conversations.get(0);
					} else {
						current = (NetworkSession) conversations.get(i + 1);
					}
					break;
				}
			}
			LogQ.warn(getClass().getName() + " exchangeConversation to " + current);
		} else {
			switchable = true;
		}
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
	public boolean end() {
		return current.end();
	}

    @Override
	public boolean handleIncoming(PooledMessage msg) {
    	if(recorder!=null) {
    		recorder.onMessage(msg);
    	}
    	return current.handleIncoming(msg);
	}

}
