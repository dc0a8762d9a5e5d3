/*
 * Single callback that processes one ready NIO SelectionKey event.
 */
package com.rennetra.lddsidc.boot;

import java.nio.channels.SelectionKey;

public interface SelectionHandler {

	/**
	 * 处理一个事件。
	 */
	public void handle(SelectionKey event);
	
}
