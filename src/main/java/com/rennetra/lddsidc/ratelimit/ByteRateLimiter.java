/*
 * Admits byte counts per millisecond of wall-clock time. The first call in each new millisecond
 * always passes and restarts the count with its bytes weighted by 1000; later calls within that
 * millisecond pass only while the count is below maxBytes.
 */
package com.rennetra.lddsidc.ratelimit;

public class ByteRateLimiter implements RateLimiter{
        private int maxBytes = 1024 * 1024;
        private int usedBytes = 0;
        private long lastMillis = 0;
        private long windowStart = 0;
        private long spare = 0;

        public ByteRateLimiter(int _maxBytes){
            maxBytes = _maxBytes;
            // Seeding with the construction time means a call in that same millisecond takes the
            // capped, weighted path.
            lastMillis = System.currentTimeMillis();
        }

        @Override
        public boolean tryAcquire(int _bytes) {
            long currMillis = System.currentTimeMillis();
            // the first request in a new millisecond always passes
            if (currMillis != lastMillis){
                usedBytes = (int) Math.min((long) _bytes * 1000, Integer.MAX_VALUE);
                lastMillis = currMillis;
                return true;
            }

            // further requests in the same millisecond are weighted by 1000
            if (usedBytes < maxBytes){
                // For example, a 2,000-byte request here adds 2,000,000, so with the 1,048,576
                // default the next same-millisecond call is refused.
                usedBytes = (int) Math.min(usedBytes + (long) _bytes * 1000, Integer.MAX_VALUE);
                return true;
            }

            return false;
        }
    }
