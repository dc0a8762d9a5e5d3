/*
 * Runs a selector thread that accepts monitor connections and pushes status and alert JSON to a
 * list of outgoing publisher connections. configure builds the selector, message pool, TCP
 * listeners and publishers in that order, since listeners and publishers are created on that
 * selector and pool. The base loop calls onTick every 100 ms. Each call drains queued warnings and
 * errors into alert messages. The slower update cycle ticks publishers, accepted connections and
 * the stats collector, then sends the collected stats. Every outgoing message is encoded once into
 * a pooled buffer that all publishers share.
 */
package com.rennetra.lddsidc.thread;

import com.rennetra.lddsidc.timeout.BaseConnection;
import com.rennetra.lddsidc.timeout.CategoryConnection;
import com.rennetra.lddsidc.timeout.ConversationHost;
import com.rennetra.lddsidc.timeout.ConversationListener;
import com.rennetra.lddsidc.session.HttpStatusSession;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.boot.TickListener;
import com.rennetra.lddsidc.metrics.StatsCollector;
import com.rennetra.lddsidc.auth.AuthManager;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LogQ.LogLevel;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.utils.JsonUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.net.URI;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorThread extends NioServerThread implements ConversationListener
{
	/**
	 * Outgoing CategoryConnections built from the "pub" array; every dispatched message goes to
	 * each of them.
	 */
	private final List publishers = new ArrayList();
	/**
	 * Accepted connections keyed by the index that handle assigns; onEnd removes the entry so the
	 * update cycle stops ticking it.
	 */
	private ConcurrentHashMap connections = new ConcurrentHashMap();
	private LddsCodec messageWriter = new LddsCodec();
	
	private int connectionCounter = 0;
	
	/**
	 * Time at or after which the next update cycle runs; the starting 0 makes the first tick run
	 * it.
	 */
	private long nextUpdate = 0l;
	private long updateInterval = TimeUtils.secondsToMillis(1);
	
	public MonitorThread()
    {
		super();
    }
	
	@Override
	public boolean configure(JSONObject jsonObject)
	{
		if (!openSelector())
		{
			LogQ.error("RealtimeThread init selector error");
			return false;
		}
		if (!initMessagePool(jsonObject))
		{
			LogQ.error("RealtimeThread init messagepool error");
			return false;
		}
		if (!loadListeners(jsonObject))
			return false;
		
		messageWriter.setCompressionEnabled(jsonObject.optBoolean("compress", true));
		
		// The base loop ticks every 100 ms, so alerts drained in onTick leave within about that
		// delay. The heavier update cycle waits for updateInterval, which defaults to 5 seconds.
		tickInterval = 100;
		updateInterval = TimeUtils.secondsToMillis(jsonObject.optInt("interval", 5));
		
		if (jsonObject.has("html"))
			HttpStatusSession.loadTemplate(jsonObject.getString("html"));
		
		if (jsonObject.has("pub"))
		{
			JSONArray pubs = jsonObject.getJSONArray("pub");
			
			for (int i=0; i<pubs.length(); i++)
			{
				CategoryConnection conn = new CategoryConnection(selector, messagePool, this, null);
				if (!conn.configure(pubs.getJSONObject(i)))
					return false;
				
				publishers.add(conn);
			}
		}
		
		return true;
	}
	
    @Override
    public void onTick(long now)
    {
		// Runs when the due time has passed, or when the clock has gone back by more than one
		// interval. With a 5000 ms interval, a run at 10000 sets nextUpdate to 15000. A tick at
		// 15001 runs again, and a clock reset to 9000 (below 10000) also runs instead of stalling.
		if (nextUpdate<now || now<nextUpdate-updateInterval)
		{
			nextUpdate = now + updateInterval;
			
			for (Iterator iter = publishers.iterator(); iter.hasNext();)
			{
				CategoryConnection publisher = (CategoryConnection)iter.next();
				publisher.onTick(now);
			}	
			
			for (Iterator iter = connections.values().iterator(); iter.hasNext();)
			{
				ConversationHost connection = (ConversationHost)iter.next();
				((TickListener)connection).onTick(now);
			}
			
			StatsCollector.getInstance().onTick(now);
			publishMonitorStatus();
		}
		
		// 记录告警日志并发送
		LoggedException exception;
		// Drains every queued log entry on each tick, not only on update cycles; entries that
		// buildAlertMessage turns into null are dropped.
		while ( (exception=LogQ.flush()) != null )
		{
			JSONObject object = buildAlertMessage(exception);
			if ( object != null )
				dispatchMessage(object);
		}
    }
	
	@Override
	public void reset()
	{
		for (Iterator iter = publishers.iterator(); iter.hasNext();)
		{
			CategoryConnection publisher = (CategoryConnection)iter.next();
			publisher.reset();
		}		
	}
	
	@Override
	public boolean collectStatus(JSONObject jsobj)
	{
		for (Iterator iter = publishers.iterator(); iter.hasNext();)
		{
			CategoryConnection publisher = (CategoryConnection)iter.next();
			// Hands the status object being filled to each publisher before the listener, pool and
			// thread entries are added to it.
			publisher.collectStatus(jsobj);
		}
		
		listeners.collectStatus(jsobj);
		messagePool.collectStatus(jsobj);
		
		super.collectStatus(jsobj);
		return true;
	}
	
	public void publishMonitorStatus()
	{
		JSONObject object;
		
		if ( (object=StatsCollector.getInstance().getJson()) != null )
			dispatchMessage(object);
	}
	
	private JSONObject buildAlertMessage(LoggedException exception)
	{
		// Only WARN and ERROR become alerts; other levels yield null, which onTick skips.
		if (exception.getLevel() != LogLevel.WARN && exception.getLevel() != LogLevel.ERROR)
			return null;
		
		int alertLevel = (exception.getLevel() == LogLevel.WARN) ? 1 : 2;
		String ipaddress = AuthManager.getInstance().getHost();
		String hostName = AuthManager.getInstance().getHostKey();
		// The level maps WARN to 1 and ERROR to 2. The alert type maps NETWORK to 1, HARDWARE to
		// 3, DATA to 4 and OTHER to 5; any other type keeps 2.
		int alertType = 2;
		switch ( exception.getAlertType() )
		{
			case NETWORK:
				alertType = 1;
				break;
			case HARDWARE:
				alertType = 3;
				break;
			case DATA:
				alertType = 4;
				break;
			case OTHER:
				alertType = 5;
				break;
		}
		
		// layout: host "Exception_Host" -> item "alert_key" -> value
		// {ipaddress, hostName, alertInfo, alertLevel, alertType}
		JSONObject obj_root = new JSONObject();
		obj_root.put("host", "Exception_Host");
		JSONArray arr_item = JsonUtils.getOrCreateArray("item", obj_root);
		
		JSONObject obj_item = new JSONObject();
		obj_item.put("key", "alert_key");
		
		JSONObject obj_vale = new JSONObject();
		// Host address and key are left out when AuthManager returns null, so receivers must treat
		// them as optional.
		if (ipaddress != null)
			obj_vale.put("ipaddress", ipaddress);
		if (hostName != null)
			obj_vale.put("hostName", hostName);
		obj_vale.put("alertInfo", exception.getMessage());
		obj_vale.put("alertLevel", alertLevel);
		obj_vale.put("alertType", alertType);
		obj_item.put("value", obj_vale);
		
		arr_item.put(obj_item);
		
		return obj_root;
	}
	
	private void dispatchMessage(JSONObject object)
	{
		// The message is encoded once and shared. Each publisher gets its own retain before send,
		// and the closing release balances the acquire, so with no publishers the buffer goes
		// straight back.
		PooledMessage message = messagePool.acquire();
		messageWriter.writeTextMessage(message, object.toString());
		
		for (Iterator iter = publishers.iterator(); iter.hasNext();)
		{
			CategoryConnection publisher = (CategoryConnection)iter.next();
			message.retain();
			publisher.send(message);
		}
		
		message.release();
	}

	/* ConnectionHandler */

	@Override
	public boolean handle(SocketChannel channel, JSONObject configuration)
	{
		BaseConnection conn = new BaseConnection(selector, messagePool, this, channel);
		if (conn.configure(configuration))
		{
			// Indexes start at 1 and are stored on the connection so onEnd can find its map entry.
			// After 10000000 they start at 1 again, skipping any still in use.
			do {
				if (++connectionCounter > 10000000)
					connectionCounter = 1;
			} while (connections.containsKey(connectionCounter));
			conn.setCurrentIndex(connectionCounter);
			connections.put(connectionCounter, conn);
			return true;
		}
		return false;
	}

	/* ConversationListener */
	
	@Override
	public void onBegin(ConversationHost connection, URI resource, String requestId)
	{
	}

	@Override
	public boolean handleResult(ConversationHost connection, PooledMessage consumableMessage)
	{
		// Replies from accepted connections are not used; the message is only released back to the
		// pool.
		if (consumableMessage != null)
			consumableMessage.release();
		
		return false;
	}

	@Override
	public void onEnd(ConversationHost connection, URI resource, String requestId)
	{
		connections.remove(connection.getCurrentIndex());
	}
}
