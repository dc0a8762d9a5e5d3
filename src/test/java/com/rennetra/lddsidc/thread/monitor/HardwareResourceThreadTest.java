package com.rennetra.lddsidc.thread.monitor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennetra.lddsidc.TestSupport;
import com.rennetra.lddsidc.metrics.AuthProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** HardwareResourceThread as conf.json names it, in both sampling modes on this Linux machine. */
class HardwareResourceThreadTest {

	/** One report: the key/value items the report role appends to the status object. */
	private static Map<String, Integer> report(Thread t) {
		JSONObject status = new JSONObject();
		((AuthProvider) t).collectStatus(status);
		Map<String, Integer> m = new HashMap<>();
		JSONArray items = status.getJSONArray("item");
		for (int i = 0; i < items.length(); i++) {
			m.put(items.getJSONObject(i).getString("key"), Integer.valueOf(items.getJSONObject(i).getString("value")));
		}
		return m;
	}

	// false: /proc/meminfo, /proc/stat and df; true: the OS bean and File.listRoots()
	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void samplesDiskMemoryAndCpuIntoItsReport(boolean systemWindows) throws Exception {
		Thread t = TestSupport.startWorker("{\"class\":\"com.rennetra.lddsidc.thread.monitor.HardwareResourceThread\","
				+ "\"systemWindows\":" + systemWindows + ",\"disk\":\"ALL\",\"interval\":50}");
		Map<String, Integer>[] last = new Map[1];
		// the first report may come before the first sample; a sampled one has disk and memory above 0
		assertTrue(TestSupport.waitFor(() -> {
			last[0] = report(t);
			return last[0].get("disk_max_usage") > 0 && last[0].get("memory_usage") > 0;
		}, 3000), () -> String.valueOf(last[0]));
		Map<String, Integer> r = last[0];
		assertTrue(r.keySet().containsAll(List.of("disk_max_usage", "memory_usage", "cpu_max_usage", "cpu_average_usage")), r::toString);
		for (int v : r.values()) {
			assertTrue(v >= 0 && v <= 100, r::toString);
		}
		assertTrue(r.get("cpu_max_usage") >= r.get("cpu_average_usage"), r::toString);
		assertTrue(t.isAlive());
		t.interrupt();
		t.join(2000);
		assertTrue(!t.isAlive(), "the sampler ends on interrupt");
	}
}
