/*
 * Concurrent attribute map that one connection group's sessions share and that its owner clears.
 */
package com.rennetra.lddsidc.timeout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionContext {

	private Map attributes;

	public ConnectionContext() {
		super();
		attributes = new ConcurrentHashMap();
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	/**
	 * Returns the previous value; as a ConcurrentHashMap it throws NullPointerException for a null
	 * key or value.
	 */
	public Object setAttribute(String key, Object value) {
		return attributes.put(key, value);
	}
	
	public void clear(){
		attributes.clear();
	}
}
