// Stand-in for React Native's WritableNativeMap: here a plain Java map, key to value.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class WritableNativeMap extends LinkedHashMap<String, Object> implements WritableMap {
    private Object required(String name) {
        // A missing key throws IllegalArgumentException in this stub, where React Native throws
        // its NoSuchKeyException.
        if (!containsKey(name)) throw new IllegalArgumentException("No such key: " + name);
        return get(name);
    }

    @Override public String getString(String name) { return (String) get(name); }
    @Override public int getInt(String name) { return ((Number) required(name)).intValue(); }
    @Override public double getDouble(String name) { return ((Number) required(name)).doubleValue(); }
    @Override public boolean getBoolean(String name) { return (Boolean) required(name); }

    @Override public void putString(String key, String value) { put(key, value); }
    @Override public void putInt(String key, int value) { put(key, value); }
    @Override public void putDouble(String key, double value) { put(key, value); }
    @Override public void putBoolean(String key, boolean value) { put(key, value); }
    @Override public void putMap(String key, ReadableMap value) { put(key, value); }
    @Override public void putArray(String key, ReadableArray value) { put(key, value); }
}
