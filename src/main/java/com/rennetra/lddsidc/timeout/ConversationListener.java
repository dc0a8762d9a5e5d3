/*
 * Receives messages and connect or disconnect notices from a ConversationHost, with remote address
 * and name.
 */
package com.rennetra.lddsidc.timeout;

import com.rennetra.lddsidc.sequence.PooledMessage;

import java.net.URI;

public interface ConversationListener {

	/**
	 * 处理收到的消息。
	 */
	boolean handleResult(ConversationHost from, PooledMessage buffer);
	
	/**
	 * 连接建立时通知。 
	 */
	void onBegin(ConversationHost from, URI remote, String proName);
	
	/**
	 * 连接断开时通知。 
	 */
	void onEnd(ConversationHost from, URI remote, String proName);
	
}
