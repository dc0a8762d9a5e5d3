/*
 * Reads and writes JSON arrays used as key/value lists, each element an object with "key" and
 * "value"; a key can map to a string or to a nested array.
 */
package com.rennetra.lddsidc.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * A missing array is created and stored in json, so later additions are visible through the
     * object.
     */
    public static JSONArray getOrCreateArray(String arrayKey, JSONObject json) {
        JSONArray array = null;

        if (json.has(arrayKey)) {
            array = json.getJSONArray(arrayKey);
        } else {
            array = new JSONArray();
            json.put(arrayKey, array);
        }
        return array;
    }

    public static JSONArray getArray(String arrayKey, JSONObject json) {
        return getOrCreateArray(arrayKey, json);
    }

    public static JSONArray getArray(JSONArray array, String key) {
        return findArray(array, key);
    }

    public static JSONArray getChildArray(JSONArray array, String key) {
        return findArray(array, key);
    }

    /**
     * This is a linear scan that returns the first match and null when absent; an entry whose
     * value is a string, as putValue writes, makes getJSONArray throw.
     */
    public static JSONArray findArray(JSONArray array, String key) {
        for (int i = 0; i < array.length(); ++i) {
            if (array.getJSONObject(i).get("key").equals(key))
                return array.getJSONObject(i).getJSONArray("value");
        }
        return null;
    }

    /**
     * Always appends, so repeated keys create duplicate entries; putArray replaces instead.
     */
    public static void putValue(JSONArray array, String key, String value) {
        JSONObject json = new JSONObject();
        json.put("key", key);
        json.put("value", value);
        array.put(json);
    }

    public static void putString(JSONArray array, String key, String value) {
        putValue(array, key, value);
    }

    public static void setChildArray(JSONArray array, String key, JSONArray value) {
        putArray(array, key, value);
    }

    /**
     * The first entry with this key has its value replaced in place; only when none matches is a
     * new entry appended.
     */
    public static void putArray(JSONArray array, String key, JSONArray value) {

        for (int i = 0; i < array.length(); ++i) {
            if (array.getJSONObject(i).get("key").equals(key)) {
                ((JSONObject) array.getJSONObject(i)).put("value", value);
                return;
            }
        }

        JSONObject json = new JSONObject();
        json.put("key", key);
        json.put("value", value);
        array.put(json);
    }
}
