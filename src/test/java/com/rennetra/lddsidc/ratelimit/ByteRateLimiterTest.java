/*
 * Checks that ByteRateLimiter hands out its per-second budget in millisecond slices, 1000 bytes
 * each here.
 */
package com.rennetra.lddsidc.ratelimit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ByteRateLimiterTest {
	@Test
	void everyMillisecondAdmitsAThousandthOfTheBudgetAnew() {
		ByteRateLimiter limiter = new ByteRateLimiter(1_000_000); // 1000 bytes a millisecond
		List<Integer> admitted = new ArrayList<>();
		while (admitted.size() < 3) {
			long ms = System.currentTimeMillis();
			// The test spins to a millisecond boundary, then counts only rounds that finish in
			// that same millisecond. With 100-byte requests against 1000 bytes, each round admits
			// exactly 10.
			while (System.currentTimeMillis() == ms) {
				// wait for a fresh millisecond
			}
			ms = System.currentTimeMillis();
			int n = 0;
			while (limiter.tryAcquire(100)) {
				n++;
			}
			if (System.currentTimeMillis() == ms) { // the whole round fell in one millisecond
				admitted.add(n);
			}
		}
		assertEquals(List.of(10, 10, 10), admitted);
	}
}
