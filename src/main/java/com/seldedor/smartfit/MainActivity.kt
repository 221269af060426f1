package com.seldedor.smartfit

import K6.m_2

import V7.d_2

import android.os.Build
import android.os.Bundle

import com.facebook.react.defaults.a_2
import com.facebook.react.defaults.b_2
import com.facebook.react.q_2
import com.facebook.react.u_2

class MainActivity : q_2() {

  /**
   * Returns the name of the main component.
   */
  protected fun getMainComponentName(): String = "main"

  /**
   * Creates the activity delegate, wrapped by [m_2].
   */
  override fun k0(): u_2 =
      m_2(this, true, object : b_2(this, getMainComponentName(), a_2.a()) {})

  /**
   * Passes null so that no saved instance state is restored.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    // Runs before super.onCreate(null), so it is applied before the delegate starts.
    d_2.a.k(this)
    super.onCreate(null)
  }

  override fun e() {
    // On API 30 and below, move the task to the back instead of finishing
    if (Build.VERSION.SDK_INT <= 30) {
      // Falls back to the default e() when the task cannot be moved to the back.
      if (!moveTaskToBack(false)) super.e()
    } else {
      super.e()
    }
  }
}
