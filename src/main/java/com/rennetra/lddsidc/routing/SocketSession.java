/*
 * Wraps an existing SocketChannel as a connection that reports to the given listener, with no
 * monitor attached.
 */
package com.rennetra.lddsidc.routing;

import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.timeout.BaseConnection;
import com.rennetra.lddsidc.timeout.ConversationListener;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class SocketSession extends BaseConnection {

	public SocketSession(Selector selector, MessagePool ioContext, ConversationListener listener, SocketChannel channel) {
		super(selector, ioContext, listener, channel);
		monitor = null;
	}

}
