/*
 * Counts calls per wall-clock second and admits up to maxPerSecond of them. The first call in a
 * new second resets the count to one and always passes, even when the limit is zero.
 */
package com.rennetra.lddsidc.ratelimit;

public class RequestRateLimiter  {
    public int maxPerSecond = 20;

    private long lastSecond = 0;
    private int requestCount = 0;

    public RequestRateLimiter(){
    }
    public RequestRateLimiter(int _maxPerSecond){
        maxPerSecond = _maxPerSecond;
    }
    public boolean tryAcquire() {
        Long currSecond = System.currentTimeMillis() / 1000;
        if (lastSecond != currSecond){
            lastSecond = currSecond;
            requestCount = 1;
            return true;
        }

        // With the default of 20, calls 1 through 20 in one second pass and the 21st returns
        // false.
        if (requestCount >= maxPerSecond){
            return false;
        }else{
            requestCount ++;
            return true;
        }
    }
}
