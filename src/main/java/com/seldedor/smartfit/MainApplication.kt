/*
 * Sets up the app-wide React Native host and starts React Native when the process is created. One
 * DefaultReactNativeHost, wrapped by ReactNativeHostWrapper, lists the autolinked packages plus
 * SmartFitAiPackage, names the JS entry module, turns developer support off and enables the new
 * architecture. getReactHost builds a ReactHost from that same host. onCreate sets the release
 * level, then loads React Native, then notifies ApplicationLifecycleDispatcher, and configuration
 * changes go to the same dispatcher.
 */
package com.seldedor.smartfit

import com.facebook.react.common.ReleaseLevel

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.seldedor.smartfit.ai.SmartFitAiPackage

import java.util.Locale

class MainApplication : Application(), ReactApplication {

  private val reactNativeHost: ReactNativeHost =
      ReactNativeHostWrapper(
          this,
          object : DefaultReactNativeHost(this) {
            // SmartFitAiPackage is added by hand after the autolinked packages that PackageList
            // supplies.
            override fun getPackages() =
                PackageList(this).getPackages().apply { add(SmartFitAiPackage()) }
            override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"
            // With developer support off, the bundle is loaded without developer tooling.
            override fun getUseDeveloperSupport(): Boolean = false
            override fun isNewArchEnabled(): Boolean = true
          },
      )

  override fun getReactNativeHost(): ReactNativeHost = reactNativeHost

  /**
   * Built from the same host that getReactNativeHost() returns.
   */
  override fun getReactHost(): ReactHost = ReactNativeHostWrapper.createReactHost(applicationContext, getReactNativeHost())

  override fun onCreate() {
    super.onCreate()
    // Falls back to STABLE when the release level name is unknown
    DefaultNewArchitectureEntryPoint.setReleaseLevel(
        try {
          // Upper-casing with Locale.ROOT gives the same enum name on every device locale.
          ReleaseLevel.valueOf("stable".uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        })
    // React Native is loaded only after the release level is set, and before the lifecycle
    // dispatcher hears that the application was created.
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Configuration changes are forwarded to ApplicationLifecycleDispatcher after the platform has handled them.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
