/*
 * Realtime routing thread that sets up a selector, a message pool, a publisher manager and the
 * subscriber monitors. It drives them all on each tick and hands each accepted socket to the
 * publishers as a new connection.
 */
package com.rennetra.lddsidc.thread.routing;

import com.rennetra.lddsidc.component.ComponentList;
import com.rennetra.lddsidc.component.PushManager;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.thread.NioServerThread;
import com.rennetra.lddsidc.timeout.ParamsConnection;
import com.rennetra.lddsidc.timeout.TimeoutMonitor;

import java.nio.channels.SocketChannel;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealtimeThread extends NioServerThread {
	 private ComponentList subscribers = new ComponentList();
	 protected PushManager publishers;

	@Override
	public boolean configure(JSONObject config) {
		// Order matters: the PushManager needs the selector and pool, and each subscriber needs
		// the configured publishers, so a failed step stops before later ones run. The tick
		// interval defaults to 1000 when intervalTime is absent.
		tickInterval = config.optInt("intervalTime", 1000);
		if(!openSelector()) {
			LogQ.error("RealtimeThread init selector error");
			return false;
		}
		
		if(!initMessagePool(config)) {
			LogQ.error("RealtimeThread init messagepool error");
			return false;
		}
		publishers = new PushManager(selector, messagePool);
		if(!publishers.configure(config)) {
			LogQ.error("RealtimeThread init pub error");
			return false;
		}
		if(!initSubscribers(config)) {
			LogQ.error("RealtimeThread init sub error");
			return false;
		}
		if(!loadListeners(config)) {
			return false;
		}
		return true;
	}
	

	public boolean initSubscribers(JSONObject jsonObj) {
		// A config without a sub array fails configure. Categories are checked before any monitor
		// is built, and a monitor whose configure fails ends the loop with those already added
		// still in subscribers.
		if(jsonObj.has("sub")) {
			//Check fields 'categoryList'/'category' of sub
			
			CategoryChecker checker = new CategoryChecker();
			
			JSONArray jArray = jsonObj.getJSONArray("sub");
			if(!checker.checkCategories(jArray,"sub")){
				LogQ.error(checker.getErrorMessage());
				return false;				
			}
				
			for(int i=0; i<jArray.length(); i++) { 
				TimeoutMonitor subscriber = new TimeoutMonitor(selector, messagePool, publishers);
				if(!subscriber.configure(jArray.getJSONObject(i))) {
					return false;
				}
				subscribers.addComponent(subscriber);
			}
			return true;	
		}
		return false;
	}

	@Override
	public void onTick(long nowInMillis) {
		subscribers.onTick(nowInMillis);
		publishers.onTick(nowInMillis);
	}

	@Override
	public void reset() {
		listeners.reset();
		messagePool.reset();
		subscribers.reset();
		publishers.reset();
	}

	@Override
	public boolean collectStatus(JSONObject status) {
		listeners.collectStatus(status);
		messagePool.collectStatus(status);
		subscribers.collectStatus(status);
		publishers.collectStatus(status);
		super.collectStatus(status);
		return true;
	}
	
	
	@Override
	public boolean handle(SocketChannel channel, JSONObject params) {
		ParamsConnection conn = new ParamsConnection(selector,messagePool, publishers, channel);
		// The connection is registered with publishers only when its configure succeeds; otherwise
		// handle reports false.
		if(conn.configure(params)) {
			publishers.addConnection(conn);
			return true;
		}
		return false;
	}
}
