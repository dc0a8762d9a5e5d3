/*
 * Merges messages from several redundant channels of one feed into a single ordered stream with no
 * duplicates. Each configure call builds one child session that reports back to this object as its
 * listener. Every child message goes through enqueue, which keeps the last forwarded sequence per
 * category, drops repeats and forwards the next expected message. Out-of-order messages wait in a
 * sorted map per category until the gap fills or the map overflows. Lifecycle calls go to every
 * child, and the group's own timeout uses the time of the last message from any child.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.conversation.TimeoutTolerance;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.protocol.MessageHeader;
import com.rennetra.lddsidc.utils.PositionalReader;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.net.URI;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 支持备份信道的连接与通讯。
 * 单个证券类型的数据由两个通道分别送出，本类负责保证重发通道的数据能准确无误的对单个通道的数据进行补上。
 */
public class DualUriConversation implements NetworkSession, SessionListener {
	/**
	 * Once a category holds more waiting messages than this, it is drained with gaps skipped; set
	 * from "max_queue".
	 */
	private int maxQueueSize = 10;

	private List conversations = new ArrayList();

	private Selector selector;
	private MessagePool connector;
	private SessionListener listener;

	/** 最大类型数 */
	private TreeMap pendingByCategory[] = new TreeMap[64]; // 每种证券类型消息集,才用红黑树来排序, key是sequence, value是data
	/**
	 * -1 marks a category with nothing accepted since the last clear; its next message is taken as
	 * the start, whatever its sequence.
	 */
	private int lastSeqByCategory[] = new int[64]; // 最后一个收到处理的, 用于排除重复

	private long lastReceiveTime = 0; // 上次收到消息的时间, 用于超时检查

	private int timeout = 0;
	private TimeoutTolerance timeoutChecker;
	private MessageHeader messageParser = new MessageHeader();

	public DualUriConversation(Selector selector, MessagePool connector,
			SessionListener listener) {
		this.selector = selector;
		this.connector = connector;
		this.listener = listener;

		for (int i = 0; i < pendingByCategory.length; i += 1) {
			pendingByCategory[i] = new TreeMap();
		}
	}

	/**
	 * Returns every waiting message to its pool and marks every category as not started.
	 */
	private void clear() {
		for (int i = 0; i < 64; i += 1) {
			TreeMap messageMap = pendingByCategory[i];
			for (Object o : messageMap.values()) {
				PooledMessage message = (PooledMessage) o;
				if (message != null) {
					message.release();
				}
			}
			messageMap.clear();
			lastSeqByCategory[i] = -1;
		}
	}

	protected void enqueue(PooledMessage message) {
		// 只是读取seq信息
		if (!PositionalReader.parseHeader(message, messageParser)) {
			message.release(); // not enqueue, just discard
			return;
		}

		int sequence = messageParser.getSequence();
		int c = messageParser.getCategory() - 1;
		if (c >= 64 || c < 0) {
			message.release();
			LogQ.warn(getClass().getName()
					+ "receive error message because category is " + c);
			return;
		}

		// Example: last forwarded is 5; 5 or lower is released as a repeat, 6 is forwarded at
		// once, and 8 waits under key 8.
		int seq = lastSeqByCategory[c];
		// 排除重复的消息序列号,
		if (sequence <= seq) { // 重复
			message.release();
			return;
		}

		if (seq < 0) { // 第一次收到这个类别的消息
			lastSeqByCategory[c] = sequence;
			listener.onMessage(message);
			return;
		}

		// 连续则直接送出, 否则放在红黑树中, key就是seq, value就是data
		if (sequence == seq + 1) {
			listener.onMessage(message);
			lastSeqByCategory[c] = sequence;
			// Forwarding can close a gap, so waiting successors such as 7 and 8 follow right away.
			flushCategory(c, false);
		} else {
			TreeMap messageMap = pendingByCategory[c];
			if (!messageMap.containsKey(sequence)) {
				messageMap.put(sequence, message);
				// With the default of 10, the 11th waiting message forces the whole map out in key
				// order.
				if (messageMap.size() > maxQueueSize) {
					flushCategory(c, true);
				}
			} else {
				// 收到重复的消息序列号
				message.release(); // 只丢弃, 不需要加入
			}
		}

	}

	/** 按序送出队列中连续的消息, force时跳过缺口 **/
	private void flushCategory(int category, boolean force) {
		// Keys come in ascending order. Without force it stops at the first key that is not one
		// past the last forwarded sequence; with force it empties the map and logs each gap.
		Iterator it = pendingByCategory[category].entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			int sequence = (Integer) entry.getKey();
			if (sequence == lastSeqByCategory[category] + 1 || force) {
				if (sequence != lastSeqByCategory[category] + 1) {
					LogQ.warn("sub  category " + category + " lost message from "
							+ lastSeqByCategory[category] + " to " + sequence);
				}
				lastSeqByCategory[category] = sequence;
				listener.onMessage((PooledMessage) entry.getValue());
				it.remove();
			} else {
				break;
			}
		}
	}

	@Override
	public boolean configure(JSONObject config) {
		maxQueueSize = config.optInt("max_queue", 10);

		// Each call adds one channel, typed by "conversation" (default "LDDS"), with this object
		// as its listener.
		ClientBase conversation = (ClientBase) ConnectionFactory
				.createConnection(config.optString("conversation", "LDDS"),
						false, selector, connector, this, null);
		if (!conversation.configure(config)) {
			return false;
		}
		if (conversations.isEmpty()) {
			// These settings are read only for the first channel. With heartbeatInt 6 the default
			// timeout is 6000 * 2 / 1000 = 12 seconds; an explicit 0 also falls back to 12
			// seconds.
			int heartbeatInterval = TimeUtils.secondsToMillis(config.getJSONObject("params").optInt("heartbeatInt", 6));
			timeout = TimeUtils.secondsToMillis(config.getJSONObject("params").optInt("timeout", heartbeatInterval * 2 / 1000));
			if (timeout == 0) {
				timeout = TimeUtils.secondsToMillis(12);
			}
			timeoutChecker = new TimeoutTolerance(
					TimeUtils.secondsToMillis(config.getJSONObject("params").optInt("tolerantTime", 0)));
		}
		conversations.add(conversation);
		return true;
	}

	@Override
	public void onConnect(SelectionKey key) {
	}

	@Override
	public void onTimeout(long now) {
		for (Object obj : conversations) {
			ClientBase c = (ClientBase) obj;
			c.onTimeout(now);
		}
		// A false result closes the merged session through the outer listener.
		if (!timeoutChecker.checkTimeout(now, lastReceiveTime, timeout, this
				.getClass().toString())) {
			LogQ.info(getClass()
					+ " timeout, last receive: "
					+ TimeUtils.formatTime(TimeUtils
							.toDayMillis(lastReceiveTime)) + " now: "
					+ TimeUtils.formatTime(TimeUtils.toDayMillis(now)));
			listener.onClosed();
		}
	}

	@Override
	public void close() {
		for (Object obj : conversations) {
			ClientBase c = (ClientBase) obj;
			c.close();
		}
		clear();
	}

	@Override
	public boolean begin() {
		for (Object obj : conversations) {
			ClientBase c = (ClientBase) obj;
			c.begin();
		}

		// The maps are reset only while lastReceiveTime is zero, so a repeated begin keeps the
		// ordering state.
		if (lastReceiveTime == 0) { // 首次开始, 清除容器
			clear();
			lastReceiveTime = System.currentTimeMillis();

			LogQ.info(getClass().getSimpleName() + " begin "
					+ TimeUtils.formatTime(TimeUtils.toDayMillis(lastReceiveTime)));
		}
		return true;
	}

	@Override
	public boolean end() {
		for (Object obj : conversations) {
			ClientBase c = (ClientBase) obj;
			c.end();
		}

		if (lastReceiveTime != 0) {
			LogQ.info(getClass().getSimpleName() + " end");
			clear();
			lastReceiveTime = 0;
		}
		return true;
	}

	@Override
	public void onRead(SelectionKey key) {
	}

	@Override
	public void onWrite(SelectionKey key) {
	}

	@Override
	public void onDisconnect(SelectionKey key) {
	}

	@Override
	public boolean handleIncoming(PooledMessage message) {
		message.release();
		return false;
	}

	@Override
	public void onConnected(URI remote, String local) {
		listener.onConnected(remote, local);
	}

	@Override
	public void onDisconnected(URI remote, String local) {
		listener.onDisconnected(remote, local);
	}

	@Override
	public void onMessage(PooledMessage message) {
		// incoming
		enqueue(message);
		// Stamped for every child message, even repeats that enqueue drops, so any channel still
		// sending keeps this time current.
		lastReceiveTime = System.currentTimeMillis();
	}

	@Override
	public void onError(LoggedException e) {
		LogQ.logException(e);
	}

	@Override
	public void onClosed() {
		// 单路会话超时时调用
		LogQ.debug(getClass().getSimpleName() + ": one conversation timeout");
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(50);
		sb.append("dualuri ");
		for (Object obj : conversations) {
			ClientBase c = (ClientBase)obj;
			sb.append(c).append(" ");
		}
		// Drops the trailing space; with no children it removes the space after "dualuri".
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}

}
