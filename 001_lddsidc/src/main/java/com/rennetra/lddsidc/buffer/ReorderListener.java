package com.rennetra.lddsidc.buffer;

/**
 * 连续消息的监听器
 */
public interface ReorderListener {

	/**
	 * 消息按顺序提交到缓冲区监听器
	 * 
	 */
	void onDeliver(PooledMessage message);

	/**
	 * 检测到消息出现缺失
	 * 
	 */
	void onGap(long expected, long actual);
}
