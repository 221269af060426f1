// Stand-in for React Native's com.facebook.react.bridge.JavaOnlyMap: a plain Java map that prints as JSON.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import org.json.JSONObject;

/**
 * Extends LinkedHashMap, so keys keep insertion order; React Native's wraps a HashMap instead.
 */
public class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {
  @Override public void putString(String key, String value) { put(key, value); }
  @Override public void putBoolean(String key, boolean value) { put(key, value); }
  @Override public void putDouble(String key, double value) { put(key, value); }
  @Override public void putInt(String key, int value) { put(key, value); }
  @Override public void putArray(String key, WritableArray value) { put(key, value); }

  @Override
  public String toString() {
    return new JSONObject(this).toString();
  }
}
