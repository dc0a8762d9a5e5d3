/*
 * Decides whether something past its deadline still counts as alive, granting one grace period of
 * tolerantTime after the first overdue check. The tolerating flag and the grace start carry state
 * between calls, so one instance tracks the grace state of one deadline.
 */
package com.rennetra.lddsidc.timeout;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.utils.TimeUtils;

/**
 * 超时容忍
 *
 */
public class TimeoutTolerance {
	/** 容忍的时间 */
	private int tolerantTime;
	/** 是否处于超时容忍状态 */
	private boolean tolerating;
	/** 容忍的开始时间 */
	private long tolerantStart;

	public TimeoutTolerance() {
		tolerantStart = tolerantTime = 0;
		tolerating = false;
	}

	public TimeoutTolerance(int tolerantTime) {
		tolerantStart = 0;
		this.tolerantTime = tolerantTime;
		tolerating = false;
	}

	/**
	 * 计算超时
	 * @param currentTime 当前时间
	 * @param start 开始时间
	 * @param timeout 超时
	 * @param identification 标识
	 * @return 未超时或处于容忍期内返回true
	 */
	public boolean isAlive(long currentTime, long start, int timeout, String identification) {
		// A non-positive start or timeout disables the check and returns true. Example: with start
		// 1000, timeout 500 and tolerantTime 200, a call at 1400 is alive. At 1600 the first
		// overdue call opens the grace period and returns true, and at 1700 it is still true. At
		// 1800 the grace period is over, so the call returns false and clears the state. With
		// tolerantTime 0, the first overdue call returns false.
		if (start > 0 && timeout > 0) {
			if (currentTime <= start + timeout) {
				tolerating = false;
				return true;
			}
			// The grace period opens only once per overdue spell; a call that is back on time
			// resets it.
			if (tolerantTime != 0 && !tolerating) {
				tolerating = true;
				tolerantStart = currentTime;
				LogQ.info(identification + ", Trigger timeout tolerant, tm: " + TimeUtils.formatTime(TimeUtils.millisOfDay(currentTime)) + ", tolerantTime: " + tolerantTime);
				return true;
			}
			if (tolerating && (currentTime < tolerantStart + tolerantTime)) {
				LogQ.debug(identification + ", Timeout status remains during tolerant time, tm: " + TimeUtils.formatTime(TimeUtils.millisOfDay(currentTime)));
				return true;
			}
			tolerating = false;
			return false;
		}
		return true;
	}

	public int getTolerantTime() {
		return tolerantTime;
	}
}
