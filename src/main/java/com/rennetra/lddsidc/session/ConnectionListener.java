/*
 * Callbacks a session makes to its owner. As FastTemplateHandler shows, listeners can chain, each
 * forwarding to the next.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.sequence.PooledMessage;

import java.net.URI;

public interface ConnectionListener 
{
	void onConnect(URI socketAddress, String description);
	void onDisconnect(URI socketAddress, String description);
	void onMessage(PooledMessage buffer);
	void onError(LoggedException ex);
	void onClose();
}
