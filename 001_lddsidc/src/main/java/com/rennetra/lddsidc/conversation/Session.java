/*
 * Minimal handle shared by single conversations and groups: an id, ending the session and feeding
 * it incoming messages.
 */
package com.rennetra.lddsidc.conversation;

import com.rennetra.lddsidc.buffer.PooledMessage;

public interface Session {
	public int getID();
	public void setID(int id);
	public boolean end();
	public boolean handleIncoming(PooledMessage msg);
}
