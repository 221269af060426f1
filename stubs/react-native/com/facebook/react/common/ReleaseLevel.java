// Stand-in for React Native's com.facebook.react.common.ReleaseLevel.
package com.facebook.react.common;

public enum ReleaseLevel {
  CANARY,
  EXPERIMENTAL,
  STABLE
}
