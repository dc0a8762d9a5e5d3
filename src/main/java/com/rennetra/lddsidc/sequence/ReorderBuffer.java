/*
 * Restores sequence order for one stream: a message carrying the expected number goes straight to
 * the sink, later ones wait in a sorted cache, and older ones are released and dropped. When the
 * cache grows past maxCache, or the application id read from a message changes, the missing range
 * up to the oldest cached number is reported and delivery resumes from there.
 */
package com.rennetra.lddsidc.sequence;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.utils.BufferReads;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * 用于恢复数据顺序,将数据按照seq对应顺序进行排列
 */
public class ReorderBuffer implements Sequencer {
    /**
     * Next sequence number due for delivery; 0 means nothing has been seen yet, so the first
     * message sets it.
     */
    private long expectedSeq = 0L;
    private TreeMap pending = new TreeMap();
    private final int maxCache;
    private int applId = -1;

    public ReorderBuffer(int maxCache) {
        this.maxCache = maxCache;
    }

    @Override
    public void accept(ReorderSink sink, PooledMessage msg, long seq) {
        int msgApplId = BufferReads.readIntAt(msg, 0, 24);
        if (applId == -1) {
            applId = msgApplId;
        }
        // A changed id forces out every cached message with gap reports, flushes the sink, then
        // restarts numbering at this message's seq.
        if (applId != msgApplId) {
            LogQ.warn("message applID changed:current = " + msgApplId + ", previous = " + applId);
            applId = msgApplId;
            flushPending(sink, true);
            sink.flush();
            expectedSeq = seq;
            deliver(msg, sink);
            return;
        }

        // 缓存容量为0时不做排序,直接推送
        if (maxCache == 0) {
            deliver(msg, sink);
            return;
        }

        if (expectedSeq == seq || expectedSeq == 0L) {
            // 当前编号是准备推送的编号,可以把后续编号的数据推送完成
            expectedSeq = seq;
            deliver(msg, sink);
            flushPending(sink, false);
        } else if (expectedSeq > seq) {
            // Numbers already delivered or skipped are dropped; releasing returns the message to
            // its pool.
            msg.release();
            LogQ.info("message is discarded:exp=" + expectedSeq + ", actual=" + seq);
        } else {
            // 当前编号比准备推送编号大的情况,当前编号的数据应该往后延后一段
            PooledMessage previous = (PooledMessage) pending.put(seq, msg);
            if (previous != null) {
                previous.release();
            }
            if (pending.size() <= maxCache) {
                LogQ.info("message cache:exp=" + expectedSeq + ",actual=" + seq);
                return;
            }
            flushPending(sink, false);
        }
    }

    public void flushPending(ReorderSink sink, boolean flush) {
        while (pending.size() > 0) {
            Map.Entry entry = pending.firstEntry();
            long seq = ((Long) entry.getKey()).longValue();
            if (seq == expectedSeq) {
                pending.remove(seq);
                deliver((PooledMessage) entry.getValue(), sink);
            } else if (flush || pending.size() > maxCache) {
                sink.onGap(expectedSeq, seq);
                expectedSeq = seq;
                pending.remove(seq);
                deliver((PooledMessage) entry.getValue(), sink);
            } else {
                return;
            }
        }
    }

    private void deliver(PooledMessage msg, ReorderSink sink) {
        // Advancing here keeps expectedSeq one past the last delivered seq, including on the
        // maxCache 0 path.
        expectedSeq++;
        sink.deliver(msg);
    }

    @Override
    public void reset() {
        expectedSeq = 0L;
        for (PooledMessage message : (Collection<PooledMessage>) pending.values()) {
            message.release();
        }
        pending.clear();
        applId = -1;
    }
}
