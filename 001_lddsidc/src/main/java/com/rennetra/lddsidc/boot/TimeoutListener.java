/*
 * Callback that receives the current time for periodic timeout checks.
 */
package com.rennetra.lddsidc.boot;

public interface TimeoutListener {
    void onTimeout(long now);
}
