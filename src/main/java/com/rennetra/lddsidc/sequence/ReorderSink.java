package com.rennetra.lddsidc.sequence;

/**
 * Receives messages in sequence order, together with reports of skipped sequence numbers.
 */
public interface ReorderSink {

    /** Deliver one frame in sequence order. */
    void deliver(PooledMessage msg);

    /** Report that the sequence numbers from {@code from} up to {@code to} were skipped. */
    void onGap(long from, long to);

    /**
     * Flush the data delivered so far. Called when the application id of the stream changes.
     */
    void flush();
}
