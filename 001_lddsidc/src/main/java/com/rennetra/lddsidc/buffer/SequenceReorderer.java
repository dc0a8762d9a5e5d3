/*
 * Delivers messages to a ReorderListener in sequence order, holding early arrivals in a TreeMap
 * keyed by sequence. Messages older than the expected sequence are released and dropped; when more
 * than limit messages are held, the missing range is reported through onGap and skipped. A limit
 * of 0 passes every message straight through.
 */
package com.rennetra.lddsidc.buffer;

import com.rennetra.lddsidc.logger.LogQ;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * 在接收缓冲区内按序列号重新排序的工具
 */
public class SequenceReorderer implements Reorderer {

	/**
	 * 期望的下一个序列号，0表示尚未开始
	 */
	private long nextSequence = 0;

	/**
	 * 缓存消息数的上限，0表示不排序
	 */
	private final int limit;

	/**
	 * 按序列号排序的消息缓存表
	 * 
	 */
	private TreeMap pending = new TreeMap();

	/**
	 * 设定缓存消息数的上限
	 * 
	 */
	public SequenceReorderer(int _limit) {
		limit = _limit;
	}

	/**
	 * 收到一条消息，转换为连续的消息流并交给应用程序
	 * 
	 */
	@Override
	public void onMessage(ReorderListener listener, PooledMessage message, long sequence) {
		if (limit == 0) {
			deliver(message, listener);
			return;
		}
		// An expected sequence of 0 accepts any first message. With 5 expected and 6, 7 and 9
		// held, message 5 is delivered, then 6 and 7, leaving 8 expected and 9 held.
		if (nextSequence == 0 || nextSequence == sequence) {
			// 尚未开始，或确认为下一条消息，直接交付；更新序列号后检查是否需要取缓存消息
			nextSequence = sequence;
			deliver(message, listener);
			while (pending.size() > 0) {
				Map.Entry hh = pending.firstEntry();
				long h = (Long) hh.getKey();
				if (h != nextSequence) {
					break;
				}
				pending.remove(h);
				deliver((PooledMessage) hh.getValue(), listener);
			}
			return;
		}
		if (nextSequence > sequence) {
			// 过旧的消息，直接丢弃
			message.release();
			LogQ.info("message is discarded:exp=" + nextSequence + ",actual=" + sequence);
			return;
		}
		// 判断为缺失的消息，缓存起来
		Object old = pending.put(sequence, message);
		if (old != null) {
			((PooledMessage) old).release();
		}
		if (pending.size() <= limit) {
			LogQ.info("message cache:exp=" + nextSequence + ",actual=" + sequence);
			return;
		}
		// 缓存超出上限，按序交付并跳过缺失的部分
		do {
			Map.Entry hh = pending.firstEntry();
			long h = (Long) hh.getKey();
			if (h != nextSequence) {
				// 序列号不等于头序列号，说明有缺失
				if (pending.size() <= limit) {
					return;
				}
				// The reported actual value is the head of the cache h, where the stream resumes.
				listener.onGap(nextSequence, h);
				nextSequence = h;
			}
			pending.remove(h);
			deliver((PooledMessage) hh.getValue(), listener);
		} while (pending.size() > 0);
	}

	/**
	 * 提交收到的消息
	 * 
	 */
	private void deliver(PooledMessage message, ReorderListener listener) {
		// Every delivery advances the expected sequence by one, including when limit is 0.
		nextSequence++;
		listener.onDeliver(message);
	}

	/**
	 * 清除所有缓存的消息
	 * 
	 */
	@Override
	public void clear() {
		// Back to the not-started state, releasing every held message.
		nextSequence = 0;
		for (PooledMessage message : (Collection<PooledMessage>) pending.values()) {
			message.release();
		}
		pending.clear();
	}
}
