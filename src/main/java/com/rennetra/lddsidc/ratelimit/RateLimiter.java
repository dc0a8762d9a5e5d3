/*
 * Contract for a limiter that decides whether a request of count units may proceed.
 */
package com.rennetra.lddsidc.ratelimit;

public interface RateLimiter {
    boolean tryAcquire(int count);
}
