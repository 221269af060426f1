// Stand-in for React Native's com.facebook.react.ReactApplication: the application that hosts React Native.
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();

  ReactHost getReactHost();
}
