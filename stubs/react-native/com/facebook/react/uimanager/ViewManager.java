// Stand-in for React Native's com.facebook.react.uimanager.ViewManager (no native views are registered here).
package com.facebook.react.uimanager;

public abstract class ViewManager {}
