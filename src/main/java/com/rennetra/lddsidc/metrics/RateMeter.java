/*
 * Converts a cumulative count into a per-second rate between consecutive update calls.
 */
package com.rennetra.lddsidc.metrics;

public class RateMeter {
    private long lastValue = 0;
    private long lastTime = 0;

    public long update(long currentValue) {
        long time = System.currentTimeMillis();
        // The first call, or a clock that has not advanced, only records a baseline and returns 0,
        // which also avoids dividing by zero.
        if (lastTime == 0 || lastTime >= time) {
            lastValue = currentValue;
            lastTime = time;
            return 0;
        } else {
            // For example, going from 5000 to 8000 over 1500 ms gives 3000 * 1000 / 1500 = 2000.
            long rate = (currentValue - lastValue) * 1000l / (time - lastTime);
            lastValue = currentValue;
            lastTime = time;
            return rate;
        }
    }
}
