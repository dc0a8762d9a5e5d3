/*
 * Samples disk, memory and CPU usage on its own thread and exposes the latest snapshot as
 * key/value items in a stats report. configure must run before start: it reads the platform flag,
 * disk selection and sampling interval, builds the ResourceMonitor, and fails when create returns
 * null. run then calls sample every interval milliseconds until interrupted, while fillReport
 * reads the monitor's snapshot from whichever thread builds the report.
 */
package com.rennetra.lddsidc.thread.monitor;

import com.rennetra.lddsidc.boot.Configurable;
import com.rennetra.lddsidc.stats.StatsReport;
import com.rennetra.lddsidc.stats.resource.ResourceMonitor;
import com.rennetra.lddsidc.stats.resource.ResourceSnapshot;
import com.rennetra.lddsidc.utils.JsonArrayUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 硬件资源检测类<br>
 * 支持磁盘空间、内存占用、CPU占用，默认检测间隔1000毫秒，可配置
 * 
 * 配置字段：<br>
 * interval：检测间隔，默认1000毫秒
 * systemWindows：是否windows系统
 * disk：检测的磁盘，默认ALL
 * 
 * @see com.rennetra.lddsidc.stats.resource.ResourceMonitor
 *
 */
public class HardwareResourceThread extends Thread implements Configurable, StatsReport{

	private ResourceMonitor monitor;
	private int interval;

	public void run(){
		// interrupted() is the static Thread method and clears the flag as it tests it; the catch
		// below sets the flag again so that an interrupt arriving during sleep still ends the loop
		// on the next check.
		while(!this.interrupted()){
			monitor.sample();
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public boolean configure(JSONObject jsonObj) {
		boolean windows = jsonObj.optBoolean("systemWindows",true);
		String disk = jsonObj.optString("disk", "ALL");
		interval = jsonObj.optInt("interval", 1000);
		monitor = ResourceMonitor.create(windows,disk);
		return monitor != null;
	}

	@Override
	public boolean fillReport(JSONObject jsonReport) {
		// Before a successful configure the monitor is null, so nothing is added, yet the method
		// still returns true.
		if(monitor!=null){
			JSONArray items = JsonArrayUtils.getOrCreateArray("item", jsonReport);
			ResourceSnapshot snapshot = monitor.snapshot();
			JsonArrayUtils.addKeyValue(items, "disk_max_usage", String.valueOf(snapshot.getDiskMaxUsage()));
			JsonArrayUtils.addKeyValue(items, "memory_usage", String.valueOf(snapshot.getMemoryUsage()));
			JsonArrayUtils.addKeyValue(items, "cpu_max_usage", String.valueOf(snapshot.getCpuMaxUsage()));
			JsonArrayUtils.addKeyValue(items, "cpu_average_usage", String.valueOf(snapshot.getCpuAverageUsage()));
		}
		return true;
	}

	@Override
	public void reset() {
		
	}
}
