/*
 * Receives NIO selector events split by ready operation: read, write, accept and connect.
 */
package com.rennetra.lddsidc.boot;

import java.nio.channels.SelectionKey;

public interface SelectionListener {

	void onRead(SelectionKey event);
	
	void onWrite(SelectionKey event);
	
	void onAccept(SelectionKey event);
	
	void onConnect(SelectionKey event);
	
}
