/*
 * Adds TCP listening sockets to the selector loop and tears them down when the loop ends.
 * loadListeners must run after the selector is open, because each listener is built on it with
 * this object as the handler for accepted channels.
 */
package com.rennetra.lddsidc.thread;

import com.rennetra.lddsidc.net.ConnectionHandler;
import com.rennetra.lddsidc.net.TcpListener;
import com.rennetra.lddsidc.component.ComponentList;
import com.rennetra.lddsidc.thread.routing.CategoryChecker;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class NioServerThread extends NioThread implements ConnectionHandler
{
	protected ComponentList listeners = new ComponentList();
	
	public boolean loadListeners(JSONObject config)
	{
		// A missing "listener" key is not an error; the thread then accepts no connections.
		if ( !config.has("listener") )
			return true;
		
		JSONArray json_listeners = config.getJSONArray("listener");
		
		CategoryChecker checker = new CategoryChecker();
		// Categories are checked across the whole array before any listener is built, so a bad
		// entry creates no sockets.
		if ( !checker.checkCategories(json_listeners, "listener") )
		{
			LogQ.error(checker.getErrorMessage());
			return false;
		}
		
		for (int i=0;i<json_listeners.length(); i++)
		{
			TcpListener listener = new TcpListener(selector, this);
			// Stops at the first listener that fails to configure; the ones already added are
			// closed so that their ports are free for the next try.
			if (!listener.configure(json_listeners.getJSONObject(i)))
			{
				for (int j=0;j < listeners.size();j++)
					((TcpListener) listeners.getComponent(j)).close();
				return false;
			}
			
			listeners.addComponent(listener);
		}
		
		return true;
	}

	@Override
    public void run()
    {
        try
		{
	        // Returns once the select loop ends. The cleanup below then closes listeners, the
	        // selector and the pool, in that order.
	        super.run();
	        
	        LogQ.info(this.getClass().toString()+" close "+listeners.size()+" ServerSocketChannel.");
	        for (int i=0;i < listeners.size();i++)
				((TcpListener) listeners.getComponent(i)).close();
	        
	        if (selector != null)
	        {
	        	try
	            {
	                selector.close();
	                selector = null;
	            }
	            catch (IOException exception)
	            {
	            	LogQ.error(new LoggedException("Close Selector Error", exception));
	            }
	        }
	        
	        messagePool.clear();
	        System.gc();
		}
		catch (Exception ex)
		{
			logger.error("NioServerThread.run() error:", ex);
		}
    }
}
