/*
 * Wraps a master session and optional fallback sessions and keeps one of them active; ticks, sends
 * and closes go to that one. When the active session errors or times out, exchangeConversation
 * moves to the next session in list order and wraps back to the master. All sessions share one
 * ConnectionContext, which is cleared when the day value changes. Lifecycle and message events are
 * passed on to the ConversationListener and, when set, to a ConnectionMonitor.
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
import com.rennetra.lddsidc.utils.TimeUtils;

import java.net.URI;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 会话组：由 master 和若干 slave 会话组成，出错或超时后切换到下一个会话。
 */
public class ConversationGroup 
		implements 
			JsonConfigurable, 
			TickListener ,
			com.rennetra.lddsidc.timeout.ConversationHost,
			com.rennetra.lddsidc.session.ConnectionListener ,
			com.rennetra.lddsidc.metrics.AuthProvider{
	
	protected Session active = null;
	protected Session spare = null;
	protected Session backup= null;
	protected Selector selector;
	protected MessagePool ioContext;
	protected ConversationListener listener;
	/**
	 * Cleared by an incoming message when retry is enabled; the next exchange request then only
	 * sets it back to true instead of switching.
	 */
	protected boolean canExchange=true;
	protected boolean retryEnabled=true;
	/**
	 * Sessions in config order: master at index 0, then slave, slave1 … slaveN for the keys that
	 * exist.
	 */
	protected List conversations = new ArrayList();
	private ConnectionContext context;
	private int currentIndex=0;
	protected ConnectionMonitor monitor;
	
	public ConversationGroup(Selector selector, MessagePool pool, ConversationListener listener) {
		super();
		this.selector = selector;
		this.ioContext = pool;
		this.listener = listener;
	}
	
	@Override
	public void setCurrentIndex(int currentIndex) {
		this.currentIndex=currentIndex;
	}
	@Override
	public int getCurrentIndex() {
		return currentIndex;
	}
	
	/**
	 * 最多读取的 slave 配置数（slave1..slaveN）
	 */
	private int maxSlaveNum=10;
	
	/**
	 * 上次清空上下文时的日期
	 */
	private int lastDate=0;
						
	/**
	 * 驱动当前会话，并在日期变化时清空上下文。
	 */
	@Override
	public void onTick(long time) {
		// Needs configure to have set active first.
		active.onTick(time);
		// lastDate starts at 0, so the first tick always clears the context; after that it
		// clears once each time todayDate() returns a new value.
		if (lastDate != TimeUtils.todayDate()) {
			//清空context中的属性值
			context.clear();
			lastDate = TimeUtils.todayDate();
		}
		
	}
	
	/**
	 * 按配置项 str 建立一个会话，失败返回 null。
	 */
	public Session createConversation(JSONObject conf2, String str){
		
		if (conf2.has(str)) {
			JSONArray conf3 = conf2.getJSONArray(str);
			
			for(int i = 0;i<conf3.length();i++){
				if(conf3.getJSONObject(i).has("params")){
					// Every entry gets the same context object, so all sessions of this group
					// share its attributes.
					conf3.getJSONObject(i).getJSONObject("params").put("connection_context", context);
				}
			}
			// With two entries one session is configured with both, in order; with any other count
			// only the first is used, and an empty array fails on getJSONObject(0).
			if (conf3.length() == 2) {
				// Assigns the active field as a side effect, which configure later resets.
				active = SessionFactory.create(
						conf2.getString("conversation"), false, selector,
						ioContext, this, null);
				if (active.configure(conf3.getJSONObject(0)) == false) {
					return null;
				}
				if(active.configure(conf3.getJSONObject(1)) == false){
					return null;
				}else{
					return active;
				}
			} 
			else {
				active = SessionFactory.create(
						conf2.getString("conversation"), false, selector,
						ioContext, this, null);
				if (active.configure(conf3.getJSONObject(0)) == false) {
					return null;
				}
				return active;
			}
			
		} 
		else {
			return null;
		}
	}
	
	/**
	 * 按 master、slave、slave1..slaveN 配置创建会话组。
	 */
	public boolean configure(JSONObject conf) {
		context = new ConnectionContext();
		retryEnabled=conf.optBoolean("retry",true);
		maxSlaveNum=conf.optInt("maxSlaveNum",10);
		// A master that fails to configure still takes index 0 as null, which makes configure
		// return false below.
		conversations.add(createConversation(conf, "master"));
		
		// Keys tried are slave, slave1 … slaveN; with the default 10 that is eleven keys, and
		// missing ones are skipped.
		for (int i = 0; i <= maxSlaveNum; i++) {
			String slaveConf="slave";
			if(i!=0) {
				slaveConf+=i;
			}
			Session slave = createConversation(conf, slaveConf);
			if (slave != null)
				conversations.add(slave);
		}
		if (conversations.get(0) == null) {
			return false;
		} else {
			// Needed because each createConversation call above overwrote active with the last
			// session it built.
			active = (Session) conversations.get(0);

		}
		return true;

	}

	public void onConnect(URI remote, String from) {
		if (from == null) {
			from = AuthManager.getInstance().getUserName();
		}
		if(monitor!=null) {
			monitor.onConnect(remote,from);
		}
		if (listener != null) {
			listener.onBegin(this, remote, from);
		}
		LogQ.info(getClass().toString() + " " + remote.toString() + " begin @" + from);

	}

	public void onDisconnect(URI remote, String from) {
		if(monitor!=null) {
			monitor.onDisconnect(remote, from);
		}
		// The end is reported only when no fallback is left: a one-session group, or the active
		// session is last in the list. With three sessions and index 1 active, no onEnd is sent.
		if(listener != null 
				&& ( conversations.size() <=1 ||active == conversations.get(conversations.size() - 1))){
			listener.onEnd(this, remote, from);
		}
		LogQ.info(getClass().toString() + " " + remote.toString() + " end @" + from);
	}

	public void onMessage(PooledMessage message) {
		// With retry on, a received message marks the active session as working, so the next
		// failure does not switch at once.
		if(retryEnabled) {
			canExchange=false;
		}
		if (listener != null) {
			 listener.handleResult(this, message);
		}
		else {
			 message.release();
		}
		if(monitor!=null) {
			monitor.onMessage(message);
		}
	}

	public void onError(LoggedException e) {
		if(monitor!=null) {
			monitor.onError(e);
		}
		LogQ.debug(e);
		exchangeConversation();
	}

	public void onClose() {
	
		// Makes the same stop call that close() uses on the current session before moving on.
		active.stop();
		LogQ.debug(getClass().getName() +" timeout");
		exchangeConversation();
	}
	
	/**
	 * 切换到下一个会话，返回新会话的下标。
	 */
	public int exchangeConversation(){
		// Returns the new active index, except that it returns 0 when wrapping to the master, when
		// there is only one session, or when the switch is skipped; currentIndex is not updated
		// here.
		int index = 0;
		if(conversations.size() <=1){
			return index;
		}
		// Trace with retry on: a message sets canExchange false, the first error only resets it to
		// true, and the second error moves from index i to i+1.
		if(canExchange) {
			if(monitor!=null) {
				monitor.incrementRetry();
			}
			for (int i = 0; i < conversations.size(); i++)
				if (active == conversations.get(i)) {
					LogQ.debug("the previous convs index :"+i);
					// Past the last session the group wraps back to the master at index 0.
					if (i ==  conversations.size()-1) {
						active = (Session) conversations.get(0);
					} else {
						
						active = (Session) conversations.get((i + 1));
						index=(i + 1);
					}
					break;
				}

			LogQ.warn(getClass().getName()+" exchangeConversation to "+active);
		}
		else {
			canExchange=true;
		}
		return  index;
		
	}

	@Override
	public boolean send(PooledMessage buffer) {
		if(monitor!=null) {
			monitor.onMessage(buffer);
		}
		// The monitor counts the message before the active session is asked to send it; the result
		// is the session's.
		return active.sendMessage(buffer);
	}

	@Override
	public void reset() {
		if(monitor!=null) {
			monitor.reset();
		}
		
	}

	@Override
	public boolean collectStatus(JSONObject headObj) {
		if(monitor!=null) {
			return monitor.collectStatus(headObj);
		}
		// Without a monitor every header is accepted.
		return true;
	}

	@Override
	public boolean close() {
		return active.stop();
	}

}
