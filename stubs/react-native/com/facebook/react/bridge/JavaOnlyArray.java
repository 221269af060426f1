// Stand-in for React Native's com.facebook.react.bridge.JavaOnlyArray: a plain Java list that prints as JSON.
package com.facebook.react.bridge;

import java.util.ArrayList;
import org.json.JSONArray;

public class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
  @Override public void pushString(String value) { add(value); }
  @Override public void pushMap(WritableMap value) { add(value); }

  @Override
  public String toString() {
    return new JSONArray(this).toString();
  }
}
