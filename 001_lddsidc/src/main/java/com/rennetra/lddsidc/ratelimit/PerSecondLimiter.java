/*
 * Allows at most maxPerSecond calls in each wall-clock second.
 */
package com.rennetra.lddsidc.ratelimit;

public class PerSecondLimiter {
	public int maxPerSecond = 20;
	private long lastSecond = 0;
	private int num = 0;

	public PerSecondLimiter(){
		
	}
	public PerSecondLimiter(int maxPerSecond){
		this.maxPerSecond = maxPerSecond;
	}

	/**
	 * With the default of 20, calls 1 to 20 in a second pass and the 21st fails until the second
	 * changes.
	 */
	public boolean tryAcquire() {
		Long now = System.currentTimeMillis() / 1000;
		if (lastSecond != now) {
			this.lastSecond = now;
			this.num = 1;
			return true;
		}
		if (num >= maxPerSecond) {
			return false;
		}
		num++;
		return true;
	}
}
