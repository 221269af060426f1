package com.seldedor.smartfit

import expo.modules.ReactActivityDelegateWrapper

import expo.modules.splashscreen.SplashScreenManager

import android.os.Build
import android.os.Bundle

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component.
   */
  protected fun getMainComponentName(): String = "main"

  /**
   * Creates the activity delegate, wrapped by [ReactActivityDelegateWrapper].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(this, true, object : DefaultReactActivityDelegate(this, getMainComponentName(), DefaultNewArchitectureEntryPoint.getFabricEnabled()) {})

  /**
   * Passes null so that no saved instance state is restored.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    // Runs before super.onCreate(null), so it is applied before the delegate starts.
    SplashScreenManager.registerOnActivity(this)
    super.onCreate(null)
  }

  override fun invokeDefaultOnBackPressed() {
    // On API 30 and below, move the task to the back instead of finishing
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // Falls back to the default invokeDefaultOnBackPressed() when the task cannot be moved to the back.
      if (!moveTaskToBack(false)) super.invokeDefaultOnBackPressed()
    } else {
      super.invokeDefaultOnBackPressed()
    }
  }
}
