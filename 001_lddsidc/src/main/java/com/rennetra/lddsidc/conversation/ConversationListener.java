/*
 * Callback contract through which a conversation or group reports received messages, connects and
 * disconnects, passing itself as the session.
 */
package com.rennetra.lddsidc.conversation;

import com.rennetra.lddsidc.buffer.PooledMessage;

import java.net.URI;

public interface ConversationListener {
	public boolean onMessage(Session conv, PooledMessage msg);
	public void onConnected(Session conv, URI remote, String userName);
	public void onDisconnected(Session conv, URI remote, String userName);
}
