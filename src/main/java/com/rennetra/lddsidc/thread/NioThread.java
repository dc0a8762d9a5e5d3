/*
 * Base for single-threaded NIO workers. run polls a selector over and over, sends each ready key
 * to the object attached to it, and calls onTick on a fixed schedule. Subclasses must set up
 * selector and messagePool through openSelector and initMessagePool before the thread starts, and
 * must supply onTick. collectStatus adds this thread's alive flag to a shared status report.
 */
package com.rennetra.lddsidc.thread;

import com.rennetra.lddsidc.boot.JsonConfigurable;
import com.rennetra.lddsidc.boot.SelectionHandler;
import com.rennetra.lddsidc.boot.SelectionListener;
import com.rennetra.lddsidc.boot.TickListener;
import com.rennetra.lddsidc.metrics.AuthProvider;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.utils.JsonUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class NioThread extends Thread implements JsonConfigurable, TickListener, AuthProvider
{
	protected Selector selector;
	protected MessagePool messagePool;
	
	/**
	 * Holds the time the next tick becomes due, not the time of the last one.
	 */
	private long lastTick = 0l;
	protected long tickInterval = TimeUtils.secondsToMillis(1);
	protected static final Logger logger = LogManager.getLogger(LogQ.class);
	
	/**
	 * override this method
	 */
	@Override
    public abstract void onTick(long now);
	
	/**
	 * collect connection status message
	 */
	@Override
	public boolean collectStatus(JSONObject jsobj)
	{
		// Appends this thread's entry to the "thread" array under "item", so several threads
		// reporting into one object share one array. A new array is made when none exists yet.
		JSONArray items = JsonUtils.getOrCreateArray("item", jsobj);
		
		JSONArray temp = JsonUtils.findArray(items, "thread");
		if (temp == null)
			temp = new JSONArray();
		
		JSONObject map = new JSONObject();
		map.put("status", this.isAlive());
		map.put("class", this.getClass().toString());
		temp.put(map);
		
		JsonUtils.putArray(items, "thread", temp);
		
		return true;
	}
	
	/* inner methods */
	public boolean initMessagePool(JSONObject config)
	{
		if (config.has("messagePool"))
		{
			messagePool = new MessagePool();
			// Without a "messagePool" section the thread fails to configure; there is no default
			// pool.
			return messagePool.configure(config.getJSONObject("messagePool"));
		}
		else
		{
			LogQ.error(new LoggedException("config not find messagPool"));
			return false;
		}
	}
	
	protected boolean openSelector()
	{
		try
		{
			selector = Selector.open();
			return true;
		}
		catch (IOException e)
		{
			LogQ.error(new LoggedException("Selector Initialize Error", e));
		}
		return false;
	}
	
	private boolean isKeyValid(SelectionKey key)
	{
		if (!key.channel().isOpen())
			return false;
		if (!key.isValid())
			return false;
		return true;
	}
	
	private boolean processSelectedKeys()
	throws IOException
	{
		// Waits at most 1 ms, so tickIfDue still runs when no channel is ready; run ignores the
		// return value.
		if (selector.select(1) > 0)
		{
			// dispatch selected keys
			Iterator iter = selector.selectedKeys().iterator();
			
			while (iter.hasNext())
			{
				SelectionKey key = (SelectionKey)iter.next();
				// Each key must be removed because the selector does not clear its selected set; a
				// kept key would be handled again on the next pass.
				iter.remove();
				
				// Keys whose channel is closed or that are no longer valid go to onConnect (the
				// close slot) instead of being dispatched; listener accept keys carry no listener.
				if (!isKeyValid(key))
				{
					if (key.attachment() instanceof SelectionListener)
						((SelectionListener)key.attachment()).onConnect(key);
					continue;
				}
				
				// Only one event is handled per key per pass, checked in the order read, write,
				// accept, connect. A key ready for both read and write gets onWrite on a later
				// pass. Accept keys carry a SelectionHandler; the others carry a
				// SelectionListener.
				if (key.isReadable())
					((SelectionListener)key.attachment()).onRead(key);
				else
				{
					if (key.isWritable())
						((SelectionListener)key.attachment()).onWrite(key);
					else
					{
						if (key.isAcceptable())
							((SelectionHandler)key.attachment()).handle(key);
						else
						{
							if (key.isConnectable())
								((SelectionListener)key.attachment()).onAccept(key);
						}	
					}
				}
			}
			return true;
		}
		return false;
	}

	private void tickIfDue()
	{
		long currentTime = System.currentTimeMillis();
		// Ticks when the due time has passed or the clock fell back by more than tickInterval.
		// With 100 ms, a tick at 1000 sets the due time to 1100, and the next tick runs at 1101 or
		// later.
		if (lastTick<currentTime || currentTime<lastTick-tickInterval)
		{
			lastTick = currentTime + tickInterval;
			onTick(currentTime);
		}
	}
	
	/**
	 * select threads
	 */
	@Override
    public void run()
    {
		try
		{
			while ( !Thread.interrupted() )
			{
				try
				{
					processSelectedKeys();
					tickIfDue();
				}
				catch (IOException e)
				{
					// A select failure logs and ends the thread. Any other exception ends the loop
					// through the outer catch.
					LogQ.error(new LoggedException("select error,exit thread", e));
					return;
				}
			}
		}
		catch (Exception ex)
		{
			logger.error("NioThread.run() error:", ex);
		}
    }
	
}
