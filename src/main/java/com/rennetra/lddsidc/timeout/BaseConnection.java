/*
 * Owns one session that SessionFactory creates from the "conversation" name, and relays its
 * events. Ticks go down to the session, while connects, disconnects and messages go up to the
 * ConversationListener and the optional ConnectionMonitor. Sends pass through the monitor to the
 * session. configure must succeed before onTick, send, close or error handling, since each uses
 * the session directly.
 */
package com.rennetra.lddsidc.timeout;

import com.rennetra.lddsidc.auth.AuthManager;
import com.rennetra.lddsidc.boot.JsonConfigurable;
import com.rennetra.lddsidc.boot.TickListener;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.metrics.ConnectionMonitor;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.session.Session;
import com.rennetra.lddsidc.session.SessionFactory;

import java.net.URI;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

/**
 * 单会话连接。
 */
public class BaseConnection 
		implements 
			JsonConfigurable, 
			TickListener, 
			com.rennetra.lddsidc.timeout.ConversationHost,
			com.rennetra.lddsidc.session.ConnectionListener,
			com.rennetra.lddsidc.metrics.AuthProvider{
	
	/**
	 * Null until configure succeeds.
	 */
	protected Session conversation ;
	private SocketChannel channel;
	private Selector selector;
	protected MessagePool ioContext;
	protected ConversationListener listener;
	protected ConnectionMonitor monitor;
	private int currentIndex;

	public BaseConnection(Selector selector, MessagePool ioContext,
			ConversationListener listener,SocketChannel channel) {
		super();
		this.selector = selector;
		this.ioContext = ioContext;
		this.listener = listener;
		this.channel=channel;
	}
	
	@Override
	public int getCurrentIndex() {
		return currentIndex;
	}
	
	@Override
	public void setCurrentIndex(int currentIndex) {
		this.currentIndex=currentIndex;
	}
	/**
	 * 驱动当前会话。
	 */
	@Override
	public void onTick(long time) {
		conversation.onTick(time);
	}
	
	/**
	 * 建立会话并读取其配置。
	 */
	@Override
	public boolean configure(JSONObject conf2) {
		
		if (conf2.has("conversation")) {
			// The stored channel is passed to the factory, and CategoryConnection passes null; a
			// null session makes configure return false.
			conversation = SessionFactory.create(conf2.getString("conversation"), true, selector,
					ioContext, this,channel);
			if(conversation == null) {
				return false;
			}
			// With a master array only its first element configures this session; otherwise the
			// whole entry is used.
			if(conf2.has("master")) {
				return conversation.configure(conf2.getJSONArray("master").getJSONObject(0));
			}
			else {
				return conversation.configure(conf2);
			}
			
		} else {
			return false;
		}
	}
	
	public void reset() {
		if(monitor!=null) {
			monitor.reset();
		}
		
	}
	
	public boolean collectStatus(JSONObject headObj) {
		if(monitor!=null) {
			return monitor.collectStatus(headObj);
		}
		// Without a monitor every header is accepted.
		return true;
	}


	public void onConnect(URI remote, String from) {
		if (from == null) {
			from = AuthManager.getInstance().getUserName();
		}
		// The listener is told before the monitor, the reverse of ConversationGroup's order.
		if (listener != null) {
			listener.onBegin(this, remote, from);
		}
		if(monitor!=null) {
			monitor.onConnect(remote,from);
		}
		LogQ.info(getClass().toString() + " " + remote.toString() + " begin @" + from);

	}

	public void onDisconnect(URI remote, String from) {
		// Unlike ConversationGroup, every disconnect reaches the listener, since there is no
		// fallback session.
		if (listener != null) {
			 listener.onEnd(this, remote, from);
		}
		if(monitor!=null) {
			monitor.onDisconnect(remote, from);
		}
		LogQ.info(getClass().toString() + " " + remote.toString() + " end @" + from);

	}

	public void onMessage(PooledMessage message) {
		// With a listener the message is handed over; without one it is released here if present.
		if (listener != null) {
			listener.handleResult(this, message);
		}
		else if (message!=null) {
			message.release();
		}
		if(monitor!=null) {
			monitor.onMessage(message);
		}
		
	}

	/**
	 * 记录错误并关闭会话。
	 */
	public void onError(LoggedException e) {
		LogQ.debug(e);
		// No switch happens here; the error ends in the same stop call that close uses.
		conversation.stop();
	}

	public void onClose() {
	
		LogQ.debug(getClass().getName() +" timeout,close.");
		conversation.stop();
	}

	public boolean close() {
		return conversation.stop();
	}

	public boolean send(PooledMessage buffer) {
		// The monitor counts the outgoing message before the session is asked to send it.
		if(monitor!=null) {
			monitor.onMessage(buffer);
		}
		return conversation.sendMessage(buffer);
	}

}
