/*
 * Callback for a selector key that is ready.
 */
package com.rennetra.lddsidc.boot;

import java.nio.channels.SelectionKey;

public interface SelectionHandler {
    void onSelect(SelectionKey key);
}
