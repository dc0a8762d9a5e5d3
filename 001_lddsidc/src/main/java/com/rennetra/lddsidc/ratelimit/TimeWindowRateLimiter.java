/*
 * Admits calls within each millisecond until a scaled tally reaches limit.
 */
package com.rennetra.lddsidc.ratelimit;

public class TimeWindowRateLimiter implements RateLimiter {

	private int limit=1024*1024;
	private int permitsUsed = 0;
	private long lastMillis = 0;
	private long startMillis=0;
	private long totalCount = 0;
	
	
	
	public TimeWindowRateLimiter(int limit) {
		super();
		this.limit = limit;
		this.lastMillis = System.currentTimeMillis();
	}



	/**
	 * Each call adds permits times 1000. A new millisecond always passes and restarts the tally.
	 * Example: with limit 5000 and permits 2, the tally goes 2000, 4000, 6000, then the call
	 * returns false.
	 */
	@Override
	public boolean tryAcquire(int permits) {
		long curMillis = System.currentTimeMillis();
		if (curMillis != lastMillis) {
			permitsUsed = permits * 1000;
			lastMillis = curMillis;
			return true;
		} else {
			// 相同的毫秒时钟内
			if (permitsUsed < limit) {
				permitsUsed += permits * 1000;
				return true;
			} else {
				// 不允许继续发送
				return false;
			}
		}
	}
}
