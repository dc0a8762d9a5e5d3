package com.rennetra.lddsidc.buffer;

/**
 * 在接收缓冲区内按序列号重新排序的工具
 * 
 */
public interface Reorderer {

	/**
	 * 收到一条消息，转换为连续的消息流并交给监听器
	 * 
	 */
	void onMessage(ReorderListener listener, PooledMessage message, long sequence);

	/**
	 * 清除所有缓存的消息
	 * 
	 */
	void clear();
}
