package com.rennetra.lddsidc.route;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.conversation.Conversation;
import com.rennetra.lddsidc.conversation.ConversationListener;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * a ChannelConnection can handle message from involved channel
 * */
public class ChannelConnection extends Conversation {

	/**
	 * Wraps a channel that has already been accepted.
	 */
	public ChannelConnection(Selector selector, MessagePool pool, ConversationListener listener, SocketChannel channel) {
		super(selector, pool, listener, channel);
		recorder = null;//ChannelConnection does NOT require unhandled message recorder
	}

	
	
}
