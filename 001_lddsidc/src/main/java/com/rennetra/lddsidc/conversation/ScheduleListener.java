package com.rennetra.lddsidc.conversation;

/**
 * Called each time the schedule is checked, not only when the window state changes.
 */
public interface ScheduleListener {
	void onActive();
	void onInactive();
}
