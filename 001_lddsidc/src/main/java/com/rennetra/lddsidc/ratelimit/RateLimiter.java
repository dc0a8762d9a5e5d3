package com.rennetra.lddsidc.ratelimit;

public interface RateLimiter {
	/**
	 * Tries to take the given number of permits.
	 * @param permits amount to take
	 * @return true if allowed
	 */
	public boolean tryAcquire(int permits);
}
