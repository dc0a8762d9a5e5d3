/*
 * Keeps a queue of preallocated PooledMessages, hands them out and takes them back while counting
 * how many are in use. configure fills the pool once; acquire falls back to a new allocation when
 * the queue is empty, and those extra messages join the queue when released. exceedsQueueLimit
 * turns the in-use count into a write-queue limit, and collectStatus reports the counts.
 */
package com.rennetra.lddsidc.sequence;

import com.rennetra.lddsidc.boot.JsonConfigurable;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.metrics.AuthProvider;
import com.rennetra.lddsidc.utils.JsonUtils;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 维护PooledMessage对象的缓存池
 */
public class MessagePool implements JsonConfigurable, AuthProvider {
    private final Queue freeQueue = new ConcurrentLinkedQueue();
    private int poolSize = 0;
    private int bufferSize = 0;
    /**
     * Incremented by acquire and decremented by release; exceedsQueueLimit and collectStatus read it.
     */
    private volatile int usedCount = 0;

    private int threshold75;
    private int threshold80;
    private int threshold50;
    private int threshold90;
    private int threshold25;
    private int threshold95;
    private int threshold5;
    private int threshold05;

    @Override
    public boolean configure(JSONObject jconf) {
        // Only the first configuration with a positive size takes effect; later calls return true
        // and change nothing.
        if (poolSize > 0) {
            return true;
        } else {
            poolSize = jconf.getInt("size");
            bufferSize = jconf.getInt("bufferSize");
            for (int i = 0; i < poolSize; ++i) {
                freeQueue.add(new PooledMessage(this, bufferSize));
            }
            // Integer percentages of poolSize; size 1000 gives 750, 800, 500, 900, 250, 950, 50,
            // and 5 for threshold05 (size / 200).
            threshold75 = poolSize * 75 / 100;
            threshold80 = poolSize * 80 / 100;
            threshold50 = poolSize * 50 / 100;
            threshold90 = poolSize * 90 / 100;
            threshold25 = poolSize * 25 / 100;
            threshold95 = poolSize * 95 / 100;
            threshold5 = poolSize * 5 / 100;
            threshold05 = poolSize / 200;
            return true;
        }
    }

    public PooledMessage acquire() {
        PooledMessage message = (PooledMessage) freeQueue.poll();
        if (message == null) {
            message = new PooledMessage(this, bufferSize);
            // The exception is created only to carry the caller's stack trace into the warning
            // log.
            IOException ioException = new IOException("Message allocate stack");
            LogQ.warn(new LoggedException("create a new message," + "now used/free:" + usedCount + "/" + freeQueue.size() + " bufferSize:" + bufferSize, ioException));
        }
        // Resets position and limit and raises the reference count, so the first release hands the
        // message back.
        message.clearForReuse();
        synchronized (this) {
            usedCount += 1;
        }
        return message;
    }

    public void release(PooledMessage poolMessage) {
        synchronized (this) {
            usedCount -= 1;
        }
        freeQueue.add(poolMessage);
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean collectStatus(JSONObject root) {
        JSONArray itemArray = JsonUtils.getArray("item", root);
        JSONArray poolArray = JsonUtils.getArray(itemArray, "messagePool");
        if (poolArray == null) {
            poolArray = new JSONArray();
        }
        JSONObject poolJson = new JSONObject();
        poolJson.put("bufferSize", bufferSize);
        poolJson.put("used", usedCount);
        poolJson.put("free", freeQueue.size());
        poolArray.put(poolJson);
        JsonUtils.putArray(itemArray, "messagePool", poolArray);
        return true;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public int getUsedCount() {
        return usedCount;
    }

    public void clear() {
        freeQueue.clear();
    }

    /**
     * Queues shorter than threshold05 never exceed the limit; otherwise the limit depends on
     * usage. With size 1000: used 100 allows up to 750 queued, used 850 up to 500, used 920 up to
     * 250, used 970 up to 50, and at 1000 or more any queue of 5 or more exceeds it.
     */
    public boolean exceedsQueueLimit(int queueLength) {
        if (queueLength < threshold05)
            return false;
        if (usedCount < threshold80)
            return queueLength > threshold75;
        if (usedCount < threshold90)
            return queueLength > threshold50;
        if (usedCount < threshold95)
            return queueLength > threshold25;
        if (usedCount < poolSize)
            return queueLength > threshold5;
        return true;
    }
}
