/*
 * Receives periodic clock callbacks carrying the current time value.
 */
package com.rennetra.lddsidc.boot;

public interface TickListener {

	/**
	 * 时钟回调。
	 * @param now 时间
	 */
	public void onTick(long now);
	
}
