/*
 * Converts arrays in both directions between React Native bridge arrays, org.json JSONArray and
 * plain Object[]. Each converter walks the elements by index and hands nested maps to MapUtil,
 * whose converters hand nested arrays back here, so nesting of any depth is converted recursively.
 * Bridge numbers are always read as doubles, so an integer 3 from the bridge arrives as 3.0.
 */
package com.lanritix.audiostreaming.utils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrayUtil {

    /**
     * A null input yields an empty JSONArray rather than an exception. Each element is put at its
     * own index, so a Null element still takes its slot and the indices line up with the source.
     */
    static JSONArray toJSONArray(ReadableArray readableArray) throws JSONException {
        JSONArray array = new JSONArray();
        if (readableArray != null) {
            for (int i = 0; i < readableArray.size(); i++) {
                ReadableType type = readableArray.getType(i);
                switch (type) {
                    case Null:
                        array.put(i, null);
                        break;
                    case Boolean:
                        array.put(i, readableArray.getBoolean(i));
                        break;
                    case Number:
                        array.put(i, readableArray.getDouble(i));
                        break;
                    case String:
                        array.put(i, readableArray.getString(i));
                        break;
                    case Map:
                        array.put(i, MapUtil.toJSONObject(readableArray.getMap(i)));
                        break;
                    case Array:
                        array.put(i, toJSONArray(readableArray.getArray(i)));
                        break;
                }
            }
        }
        return array;
    }

    /**
     * Nested JSONObject values become Maps via MapUtil and nested JSONArrays become Object[]. Any
     * other value is stored exactly as array.get returns it.
     */
    static Object[] toArray(JSONArray array) throws JSONException {
        Object[] newArr = new Object[array.length()];
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);

            if (value instanceof JSONObject) {
                value = MapUtil.toMap((JSONObject) value);
            }

            if (value instanceof JSONArray) {
                value = ArrayUtil.toArray((JSONArray) value);
            }

            newArr[i] = value;
        }
        return newArr;
    }


    /**
     * Builds an Object[] of Boolean, Double, String, Map, nested Object[] or null, with the same
     * length as readableArray.size().
     */
    public static Object[] toArray(ReadableArray readableArray) {
        Object[] array = new Object[readableArray.size()];
        for (int i = 0; i < readableArray.size(); i++) {
            ReadableType type = readableArray.getType(i);
            switch (type) {
                case Null:
                    array[i] = null;
                    break;
                case Boolean:
                    array[i] = readableArray.getBoolean(i);
                    break;
                case Number:
                    array[i] = readableArray.getDouble(i);
                    break;
                case String:
                    array[i] = readableArray.getString(i);
                    break;
                case Map:
                    array[i] = MapUtil.toMap(readableArray.getMap(i));
                    break;
                case Array:
                    array[i] = ArrayUtil.toArray(readableArray.getArray(i));
                    break;
            }
        }
        return array;
    }

    /**
     * Works in the reverse direction: Boolean, Double, Integer, String, Map and Object[] elements
     * are pushed with the matching typed call, and null is pushed as a bridge null. An element of
     * any other type, such as a Long or a List, pushes nothing, so the result is then shorter than
     * the input. Nested arrays must be Object[], because a primitive array such as int[] fails the
     * cast.
     */
    static WritableArray toWritableArray(Object[] array) {
        WritableArray writeableArray = Arguments.createArray();
        for (int i = 0; i < array.length; i++) {
            Object value = array[i];
            if (value == null) {
                writeableArray.pushNull();
            }
            if (value instanceof Boolean) {
                writeableArray.pushBoolean((Boolean) value);
            }
            if (value instanceof Double) {
                writeableArray.pushDouble((Double) value);
            }
            if (value instanceof Integer) {
                writeableArray.pushInt((Integer) value);
            }
            if (value instanceof String) {
                writeableArray.pushString((String) value);
            }
            // MapUtil.toWritableMap empties each nested map as it converts it.
            if (value instanceof Map) {
                writeableArray.pushMap(MapUtil.toWritableMap((Map<String, Object>) value));
            }
            if (value != null && value.getClass().isArray()) {
                writeableArray.pushArray(ArrayUtil.toWritableArray((Object[]) value));
            }
        }
        return writeableArray;
    }
}
