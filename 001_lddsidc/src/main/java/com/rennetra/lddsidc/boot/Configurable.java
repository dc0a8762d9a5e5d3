/*
 * Contract for objects set up from a JSON object, returning false when the configuration cannot be
 * used.
 */
package com.rennetra.lddsidc.boot;

import org.json.JSONObject;

public interface Configurable {
    boolean configure(JSONObject params);
}
