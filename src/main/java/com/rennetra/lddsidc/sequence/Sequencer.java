/*
 * Contract for ordering messages by sequence number before handing them to a ReorderSink.
 */
package com.rennetra.lddsidc.sequence;

/**
 * Puts incoming messages into sequence order before handing them to a {@link ReorderSink}.
 */
public interface Sequencer {

    void accept(ReorderSink sink, PooledMessage msg, long seq);

    void reset();
}
