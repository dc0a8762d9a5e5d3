/*
 * Callbacks through which a session reports connects, disconnects, received messages, errors and
 * closing to its owner.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.logger.LoggedException;

import java.net.URI;

/**
 * 定义连接通道的一些操作
 */
public interface SessionListener {

	void onConnected(URI uri, String data);

	void onDisconnected(URI uri, String data);

	void onMessage(PooledMessage msg);

	void onError(LoggedException e);

	void onClosed();

}
