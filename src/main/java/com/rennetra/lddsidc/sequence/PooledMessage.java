/*
 * Reusable direct byte buffer with a reference count that hands itself back to its MessagePool
 * when the count drops to zero.
 */
package com.rennetra.lddsidc.sequence;

import java.nio.ByteBuffer;

/**
 * 可以被复用的message内容块
 */
public class PooledMessage implements Cloneable {
    private final MessagePool pool;
    private final ByteBuffer buffer;
    private int refCount;

    public PooledMessage(MessagePool pool, int bufferSize) {
        this.pool = pool;
        this.buffer = ByteBuffer.allocateDirect(bufferSize);
    }

    public int retain() {
        return ++refCount;
    }

    public void release() {
        // Only the step from one to zero returns the message to the pool; releasing at zero does
        // nothing.
        if (refCount > 0 && --refCount == 0) {
            pool.release(this);
        }
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public void clearForReuse() {
        buffer.clear();
        retain();
    }

    /**
     * Copies bytes from index 0 up to this buffer's limit into a freshly acquired message, leaving
     * this buffer's position at its limit.
     */
    public PooledMessage copy() {
        PooledMessage copy = pool.acquire();
        ByteBuffer target = copy.getBuffer();
        buffer.position(0);
        target.put(buffer);
        target.flip();
        return copy;
    }

    @Override
    protected void finalize() {
        release();
    }

    @Override
    public Object clone() {
        return copy();
    }
}
