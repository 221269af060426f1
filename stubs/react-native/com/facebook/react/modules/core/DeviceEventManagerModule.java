// Stand-in for React Native's com.facebook.react.modules.core.DeviceEventManagerModule.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  /** JavaScript's device event emitter, as native code sees it. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
