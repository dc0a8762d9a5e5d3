/*
 * Wraps a direct buffer with a reference count and its owning pool: init, called by
 * MessagePool.allocate, clears the buffer and adds a reference, and release recycles the message
 * when the count returns to zero.
 */
package com.rennetra.lddsidc.buffer;

import java.nio.ByteBuffer;

/**
 * 池化的消息管理
 * 
 */
public class PooledMessage implements Cloneable {

	private final MessagePool pool;

	private final ByteBuffer buffer;
	private int refCount;

	/**
	 * 创建属于指定消息池的消息
	 * 
	 */
	public PooledMessage(MessagePool _pool, int bufferSize) {
		pool = _pool;
		buffer = ByteBuffer.allocateDirect(bufferSize);
	}

	/**
	 * 增加对消息的引用
	 * 
	 * @return refCount
	 */
	public int retain() {
		return ++refCount;
	}

	/**
	 * 释放消息占用，如不再需要则返送对象池
	 * 
	 */
	public void release() {
		// A release at count zero does nothing, so it cannot recycle the message twice.
		if (refCount > 0) {
			if (--refCount == 0) {
				pool.recycle(this);
			}
		}
	}

	/**
	 * 内部数据缓存区
	 * 
	 */
	public ByteBuffer getByteBuffer() {
		return buffer;
	}

	/**
	 * 清空内部数据缓冲区并增加引用
	 * 
	 */
	public void init() {
		buffer.clear();
		retain();
	}

	/**
	 * 制作一个副本
	 * 
	 */
	public PooledMessage copy() {
		PooledMessage msg = pool.allocate();
		ByteBuffer b = msg.getByteBuffer();
		// Copies from index 0 to this buffer's limit, leaving its position at the limit; the copy
		// is flipped for reading.
		buffer.position(0);
		b.put(buffer);
		b.flip();
		return msg;
	}

	/**
	 * 对象回收时释放引用
	 * 
	 */
	@Override
	protected void finalize() {
		release();
	}

	@Override
	public Object clone() {
		return copy();
	};
}
