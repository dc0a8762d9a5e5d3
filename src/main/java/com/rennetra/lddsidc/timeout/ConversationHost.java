/*
 * Minimal view of a connection that listeners use: send, close and an index slot.
 */
package com.rennetra.lddsidc.timeout;

import com.rennetra.lddsidc.sequence.PooledMessage;

public interface ConversationHost {
	public void setCurrentIndex(int currentIndex);
	public int getCurrentIndex();
	public  boolean close();
	public boolean send(PooledMessage buffer) ;
}
