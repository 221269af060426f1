// Stand-in for React Native's com.facebook.react.bridge.Arguments: makes the maps and arrays that go to
// JavaScript, here plain Java ones (the real ones live in native memory).
package com.facebook.react.bridge;

import org.json.JSONObject;

public class Arguments {
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  /** How a value reaches JavaScript, written as JSON (maps and arrays print themselves so). */
  public static String toJson(Object value) {
    return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
  }
}
