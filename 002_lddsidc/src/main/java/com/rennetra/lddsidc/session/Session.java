/*
 * Contract that SessionFactory returns: JSON configuration, selector and tick callbacks, and
 * Closeable, plus open, a readiness check and sending of pooled messages.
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
    
    boolean isReady();
    
	boolean sendMessage(PooledMessage request);
}
