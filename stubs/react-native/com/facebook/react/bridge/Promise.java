// Stand-in for React Native's com.facebook.react.bridge.Promise: a native module's answer to a JavaScript call.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, Throwable throwable);
}
