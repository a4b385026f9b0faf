// Stand-in for React Native's ReadableMap: an object passed from JS. getString gives null for a
// missing key; the number and boolean getters throw for one.
package com.facebook.react.bridge;

public interface ReadableMap {
    String getString(String name);

    int getInt(String name);

    double getDouble(String name);

    boolean getBoolean(String name);
}
