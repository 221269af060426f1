package com.seldedor.smartfit

import B4.e_2

import K6.a_2
import K6.o_2

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.M_2
import com.facebook.react.O_2
import com.facebook.react.defaults.d_2
import com.facebook.react.j_2
import com.facebook.react.w_2
import com.facebook.react.z_2
import com.seldedor.smartfit.ai.SmartFitAiPackage

import java.util.Locale

class MainApplication : Application(), w_2 {

  private val reactNativeHost: O_2 =
      o_2(
          this,
          object : d_2(this) {
            override fun getPackages() =
                j_2(this).a().apply { add(SmartFitAiPackage()) }
            override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"
            override fun f(): Boolean = false
            override fun j(): Boolean = true
          },
      )

  override fun a(): O_2 = reactNativeHost

  /**
   * Built from the same host that a() returns.
   */
  override fun b(): z_2 = o_2.f.a(applicationContext, a())

  override fun onCreate() {
    super.onCreate()
    // Falls back to STABLE when the release level name is unknown
    com.facebook.react.defaults.a_2.a.e(
        try {
          // Locale.ROOT keeps the uppercasing the same whatever the device locale is.
          e_2.valueOf("stable".uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
          e_2.STABLE
        })
    // These run after the release level is set above.
    M_2.a(this)
    a_2.b(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Configuration changes are forwarded to a_2 after the platform has handled them.
    a_2.c(this, newConfig)
  }
}
