// Stand-in for React Native's com.facebook.react.bridge.WritableMap: a map that goes to JavaScript.
package com.facebook.react.bridge;

public interface WritableMap {
  void putString(String key, String value);

  void putBoolean(String key, boolean value);

  void putDouble(String key, double value);

  void putInt(String key, int value);

  void putArray(String key, WritableArray value);
}
