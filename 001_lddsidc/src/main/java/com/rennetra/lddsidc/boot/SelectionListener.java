/*
 * Callbacks for the connect, read, write and disconnect events of a selector key.
 */
package com.rennetra.lddsidc.boot;

import java.nio.channels.SelectionKey;

public interface SelectionListener {
    void onConnect(SelectionKey key);
    void onRead(SelectionKey key);
    void onWrite(SelectionKey key);
    void onDisconnect(SelectionKey key);
}
