/*
 * Stand-in for Play services' DataMap: string entries, carried in the data item's bytes as a
 * UTF-8 JSON object (this stand-in's own encoding).
 */
package com.google.android.gms.wearable;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class DataMap {
    private final JSONObject entries;

    public DataMap() {
        this(new JSONObject());
    }

    private DataMap(JSONObject entries) {
        this.entries = entries;
    }

    public static DataMap fromByteArray(byte[] bytes) {
        try {
            return new DataMap(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a DataMap", e);
        }
    }

    public void putString(String key, String value) {
        try {
            entries.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getString(String key) { return entries.optString(key, null); }

    public byte[] toByteArray() { return entries.toString().getBytes(StandardCharsets.UTF_8); }
}
