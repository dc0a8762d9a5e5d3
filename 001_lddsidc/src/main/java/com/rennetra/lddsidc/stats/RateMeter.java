/*
 * Turns a running byte total into bytes per second between successive calls.
 */
package com.rennetra.lddsidc.stats;

public class RateMeter {
	private long lastBytes = 0;
	private long lastTime = 0;
	public RateMeter() {
	}
	
	public long rate(long bytes){
		long rate = 0;
		long currentTime = System.currentTimeMillis();
		// Example: 5000 more bytes after 2000 ms gives 5000*1000/2000 = 2500; the first call, or a
		// clock that has not moved forward, only records a baseline and returns 0.
		if (lastTime != 0 && lastTime < currentTime){
			rate = (bytes - lastBytes) * 1000L / (currentTime - lastTime);
			lastBytes = bytes;
			lastTime = currentTime;
			return rate;
		}
		lastBytes = bytes;
		lastTime = currentTime;
		return 0;
	}

}
