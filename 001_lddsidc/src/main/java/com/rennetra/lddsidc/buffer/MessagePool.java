/*
 * Keeps a pool of PooledMessage objects whose direct buffers share one configured size, all
 * created up front by configure. allocate hands out a free message, or a newly made one when the
 * queue is empty, and counts it as used; PooledMessage.release brings it back through recycle.
 * shouldDiscard compares that count with percentage thresholds of the pool size to tell an
 * upstream stage whether to drop data.
 */
package com.rennetra.lddsidc.buffer;

import com.rennetra.lddsidc.boot.Configurable;
import com.rennetra.lddsidc.stats.StatsReport;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.utils.JsonArrayUtils;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息流接收缓存管理器
 * 
 */
public class MessagePool implements Configurable, StatsReport {

	// 空闲消息队列
	private final Queue freeQueue = new ConcurrentLinkedQueue();

	private int poolSize = 0;
	private int bufferSize = 0;

	/**
	 * Counts allocations minus recycles, so messages made beyond the pool when the queue runs dry
	 * are counted too and it can exceed poolSize.
	 */
	private volatile int usedCount = 0;

	private int threshold75;
	private int threshold80;
	private int threshold50;
	private int threshold90;
	private int threshold25;
	private int threshold95;
	private int threshold5;
	private int minFree;

	public MessagePool() {
	}

	@Override
	public boolean configure(JSONObject config) {
		// Once a positive size is set, later calls change nothing.
		if (poolSize > 0) {
			return true;
		}
		poolSize = config.getInt("size");
		bufferSize = config.getInt("bufferSize");
		for (int ii = 0; ii < poolSize; ++ii) {
			freeQueue.add(new PooledMessage(this, bufferSize));
		}
		// Integer percentages of the pool size: with size 1000, threshold75 is 750 and threshold5
		// is 50; with size 10, threshold5 is 0.
		threshold75 = poolSize * 75 / 100;
		threshold80 = poolSize * 80 / 100;
		threshold50 = poolSize * 50 / 100;
		threshold90 = poolSize * 90 / 100;
		threshold25 = poolSize * 25 / 100;
		threshold95 = poolSize * 95 / 100;
		threshold5 = poolSize * 5 / 100;
		// Half a percent of the pool, truncated: 5 for size 1000, 0 for any size below 200.
		minFree = poolSize / 200;
		return true;
	}

	/**
	 * 取得一条空闲消息
	 * 
	 */
	public PooledMessage allocate() {
		PooledMessage msg = (PooledMessage) freeQueue.poll();
		if (msg == null) {
			msg = new PooledMessage(this, bufferSize);
			// The exception is only logged, at debug level, to record the call stack that found
			// the pool empty.
			Exception ee = new IOException("Message allocate stack");
			LogQ.d(new LoggedException("create a new message,now used/free:" + usedCount + "/" + freeQueue.size() + " bufferSize:" + bufferSize, ee));
		}
		msg.init();
		// The lock is needed because ++ on a volatile field is not atomic.
		synchronized (this) {
			usedCount++;
		}
		return msg;
	}

	/**
	 * 回收一条消息
	 * 
	 */
	public void recycle(PooledMessage message) {
		// usedCount is a volatile int changed under the pool's lock on allocate and recycle, while
		// the free queue itself is concurrent.
		synchronized (this) {
			usedCount--;
		}
		freeQueue.add(message);
	}

	@Override
	public void reset() {
	}

	@Override
	public boolean fillReport(JSONObject report) {
		JSONArray ji = JsonArrayUtils.getOrCreateArray("item", report);
		JSONArray items = JsonArrayUtils.findArrayByKey(ji, "messagePool");
		if (items == null) {
			items = new JSONArray();
		}
		JSONObject jo = new JSONObject();
		jo.put("bufferSize", bufferSize);
		jo.put("used", usedCount);
		// ConcurrentLinkedQueue.size walks the queue, so under concurrent use the figure is
		// approximate.
		jo.put("free", freeQueue.size());
		items.put(jo);
		JsonArrayUtils.putKeyValue(ji, "messagePool", items);
		return true;
	}

	/**
	 * Returns the configured size, not counting messages created after the queue ran dry.
	 */
	public int size() {
		return poolSize;
	}

	public int getUsedCount() {
		return usedCount;
	}

	/**
	 * 清理全部空闲的消息
	 * 
	 */
	public void release() {
		freeQueue.clear();
	}

	/**
	 * 用于上游判断是否应放弃一条数据
	 * 
	 * @param count
	 *            上游积压的数据数
	 */
	public boolean shouldDiscard(int count) {
		// A backlog below minFree is never discarded; above it the allowed backlog shrinks as the
		// pool fills. With size 1000 and 850 used, a backlog of 501 is discarded and 500 is kept;
		// with all 1000 used, any backlog of 5 or more is discarded.
		if (count < minFree) {
			return false;
		}
		if (usedCount < threshold80) {
			// < 80: 75
			return count > threshold75;
		}
		if (usedCount < threshold90) {
			// < 90: 50
			return count > threshold50;
		}
		if (usedCount < threshold95) {
			// < 95: 25
			return count > threshold25;
		}
		if (usedCount < poolSize) {
			// < 100: 5
			return count > threshold5;
		}
		return true;
	}
}
