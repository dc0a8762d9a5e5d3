/*
 * Receives TimeWindowChecker's result each interval: inside a window or outside.
 */
package com.rennetra.lddsidc.timeout;

public interface TimeoutListener {
	void onAlive();
	void onTimedOut();
}
