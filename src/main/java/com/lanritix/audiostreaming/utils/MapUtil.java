/*
 * Converts maps in both directions between React Native bridge maps, org.json JSONObject and plain
 * Java Maps. Nested arrays go to ArrayUtil, whose converters call back here for nested maps, so
 * nesting of any depth is handled recursively. Bridge numbers are always read as doubles. Maps
 * built from the bridge hold only Boolean, Double, String, null, nested Map and Object[] values,
 * and toWritableMap can write every one of these back.
 */
package com.lanritix.audiostreaming.utils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapUtil {

    /**
     * Keys are walked in the bridge iterator's order. A Null entry is passed as null to
     * JSONObject.put, which removes the key instead of storing a JSON null, so null entries are
     * missing from the result.
     */
    static JSONObject toJSONObject(ReadableMap readableMap) throws JSONException {
        JSONObject object = new JSONObject();
        ReadableMapKeySetIterator it = readableMap.keySetIterator();
        while (it.hasNextKey()) {
            String key = it.nextKey();
            ReadableType type = readableMap.getType(key);
            switch (type) {
                case Null:
                    object.put(key, null);
                    break;
                case Boolean:
                    object.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    object.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    object.put(key, readableMap.getString(key));
                    break;
                case Map:
                    object.put(key, toJSONObject(readableMap.getMap(key)));
                    break;
                case Array:
                    object.put(key, ArrayUtil.toJSONArray(readableMap.getArray(key)));
                    break;
            }
        }
        return object;
    }

    /**
     * Rebuilds a JSONObject as a HashMap, so key order is not kept. Nested objects and arrays are
     * converted recursively, and other values, such as JSONObject.NULL, are stored as object.get
     * returns them.
     */
    static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }

            if (value instanceof JSONArray) {
                value = ArrayUtil.toArray((JSONArray) value);
            }

            map.put(key, value);
        }
        return map;
    }

    /**
     * Unlike toJSONObject, this keeps a Null entry as a key mapped to null.
     */
    public static Map<String, Object> toMap(ReadableMap readableMap) {
        Map<String, Object> map = new HashMap<String, Object>();
        ReadableMapKeySetIterator it = readableMap.keySetIterator();
        while (it.hasNextKey()) {
            String key = it.nextKey();
            ReadableType type = readableMap.getType(key);
            switch (type) {
                case Null:
                    map.put(key, null);
                    break;
                case Boolean:
                    map.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    map.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    map.put(key, readableMap.getString(key));
                    break;
                case Map:
                    map.put(key, toMap(readableMap.getMap(key)));
                    break;
                case Array:
                    map.put(key, ArrayUtil.toArray(readableMap.getArray(key)));
                    break;
            }
        }
        return map;
    }

    // Consumes the given map: each entry is removed once converted.
    public static WritableMap toWritableMap(Map<String, Object> map) {
        // The source map must support removal through its entry iterator. An unmodifiable map
        // throws UnsupportedOperationException at it.remove(), after the first entry has already
        // been written.
        WritableMap writeableMap = Arguments.createMap();
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            Object value = entry.getValue();
            if (value == null) {
                writeableMap.putNull(entry.getKey());
            } else if (value instanceof Boolean) {
                writeableMap.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Double) {
                writeableMap.putDouble(entry.getKey(), (Double) value);
            } else if (value instanceof Integer) {
                writeableMap.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof String) {
                writeableMap.putString(entry.getKey(), (String) value);
            } else if (value instanceof Map) {
                // The recursive call also empties nested maps, so after conversion both this map
                // and every Map nested in it are empty.
                writeableMap.putMap(entry.getKey(), MapUtil.toWritableMap((Map<String, Object>) value));
            } else if (value.getClass() != null && value.getClass().isArray()) {
                writeableMap.putArray(entry.getKey(), ArrayUtil.toWritableArray((Object[]) value));
            }
            it.remove();
        }
        return writeableMap;
    }

}
