/*
 * Receives NIO selector events split by ready operation: read, write, accept (NioThread hands it a
 * connectable key: the outgoing connect is finished) and connect (a key no longer valid: close).
 */
package com.rennetra.lddsidc.boot;

import java.nio.channels.SelectionKey;

public interface SelectionListener {

	void onRead(SelectionKey event);
	
	void onWrite(SelectionKey event);
	
	void onAccept(SelectionKey event);
	
	void onConnect(SelectionKey event);
	
}
