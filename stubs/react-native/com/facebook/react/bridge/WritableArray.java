// Stand-in for React Native's com.facebook.react.bridge.WritableArray: a list that goes to JavaScript.
package com.facebook.react.bridge;

public interface WritableArray {
  void pushString(String value);

  void pushMap(WritableMap value);
}
