/*
 * Contract that SessionFactory returns: JSON configuration, selector and tick callbacks, and
 * Closeable, plus open, stop (which ends the session) and sending of pooled messages.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.boot.JsonConfigurable;
import com.rennetra.lddsidc.boot.SelectionListener;
import com.rennetra.lddsidc.boot.TickListener;
import com.rennetra.lddsidc.sequence.PooledMessage;

import java.io.Closeable;

public interface Session extends JsonConfigurable, SelectionListener, TickListener, Closeable
{
    boolean open();
    
    boolean stop();
    
	boolean sendMessage(PooledMessage request);
}
