/*
 * Decides, from the listener's config, whether an accepted client socket stays open.
 */
package com.rennetra.lddsidc.net;

import java.nio.channels.SocketChannel;

import org.json.JSONObject;

public interface ConnectionFilter {
	public  boolean  accept(SocketChannel client, JSONObject currentConfig);
}
