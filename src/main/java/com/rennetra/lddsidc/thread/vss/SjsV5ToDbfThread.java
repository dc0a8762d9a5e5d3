/*
 * Subscribes to data through one TimeoutMonitor and passes what it receives to a DbfPublisher.
 * configure builds the publisher from "pub" before the monitor from "sub", because the monitor is
 * constructed with the publisher as its listener. onTick, reset and collectStatus then drive both.
 */
package com.rennetra.lddsidc.thread.vss;

import com.rennetra.lddsidc.cache.DbfPublisher;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.thread.NioThread;
import com.rennetra.lddsidc.timeout.TimeoutMonitor;

import org.json.JSONObject;

/**
 * 订阅"sub"配置的数据，交给按"pub"配置的DbfPublisher处理
 */
public class SjsV5ToDbfThread extends NioThread {
    private TimeoutMonitor clientHandler;
    private DbfPublisher pubHandler;

    @Override
    public boolean configure(JSONObject config) {
        tickInterval = config.optInt("intervalTime", 1000);
        if (!openSelector()) {
            LogQ.error("SjsV5ToDbfThread init selector error");
            return false;
        }
        if (!initMessagePool(config)) {
            LogQ.error("SjsV5ToDbfThread init messagepool error");
            return false;
        }
        this.pubHandler = new DbfPublisher();
        // getJSONObject throws rather than returning null when "pub" or "sub" is missing.
        if (!pubHandler.configure(config.getJSONObject("pub"))) {
            return false;
        }
        // The selector and pool opened above must exist before this monitor is built on them.
        clientHandler = new TimeoutMonitor(selector, messagePool, pubHandler);
        if (!clientHandler.configure(config.getJSONObject("sub"))) {
            return false;
        }
        return true;
    }

    @Override
    public void onTick(long currentTime) {
        this.clientHandler.onTick(currentTime);
        this.pubHandler.onTick(currentTime);
    }

    @Override
    public void reset() {
        this.clientHandler.reset();
        this.pubHandler.reset();
    }

    @Override
    public boolean collectStatus(JSONObject collector) {
        this.messagePool.collectStatus(collector);
        this.clientHandler.collectStatus(collector);
        this.pubHandler.collectStatus(collector);
        super.collectStatus(collector);
        return true;
    }
}
