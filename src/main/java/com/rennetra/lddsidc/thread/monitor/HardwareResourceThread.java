/*
 * Samples hardware usage on its own thread and reports the latest figures as status. configure
 * builds the HardwareMonitor and reads the sleep interval; run then calls sample in a loop until
 * interrupted, and collectStatus reads a snapshot from the same monitor. configure must have
 * returned true before the thread is started, because run calls sample on the monitor with no null
 * check.
 */
package com.rennetra.lddsidc.thread.monitor;

import com.rennetra.lddsidc.boot.JsonConfigurable;
import com.rennetra.lddsidc.metrics.AuthProvider;
import com.rennetra.lddsidc.metrics.hardware.HardwareMonitor;
import com.rennetra.lddsidc.metrics.hardware.ResourceUsage;
import com.rennetra.lddsidc.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 硬件资源采样线程。
 */
public class HardwareResourceThread extends Thread implements JsonConfigurable, AuthProvider
{
     private HardwareMonitor resourceMonitor;
     private int interval;

    @Override
    public void run()
    {
        // Thread.interrupted clears the flag as it tests it. The catch below sets the flag again,
        // so this check sees it and the loop ends.
        while(!Thread.interrupted())
        {
            resourceMonitor.sample();
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                // 恢复中断标志，使循环退出
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public boolean configure(JSONObject config)
    {
        boolean systemWindows = config.optBoolean("systemWindows",true);
        String disk = config.optString("disk", "ALL");
        // Milliseconds between samples, passed straight to Thread.sleep; the default is 1000.
        interval = config.optInt("interval", 1000);
        resourceMonitor = HardwareMonitor.create(systemWindows, disk);
        return resourceMonitor!=null;
    }

    @Override
    public boolean collectStatus(JSONObject strategyData)
    {
        // Without a monitor nothing is added, yet the call still reports success.
        if (resourceMonitor!=null) {
            JSONArray items = JsonUtils.getOrCreateArray("item",strategyData);
            ResourceUsage usage = resourceMonitor.snapshot();
            JsonUtils.putString(items, "disk_max_usage", String.valueOf(usage.getDiskMaxUsage()));
            JsonUtils.putString(items, "memory_usage", String.valueOf(usage.getMemoryUsage()));
            JsonUtils.putString(items, "cpu_max_usage", String.valueOf(usage.getCpuMaxUsage()));
            JsonUtils.putString(items, "cpu_average_usage", String.valueOf(usage.getCpuAverageUsage()));
        }
        return true;
    }

    @Override
    public void reset()
    {
    }
}
