/*
 * Starts the app's React Native runtime. The host lists the packages whose native modules JS can
 * call, names the JS entry module, and turns on the new architecture and Hermes. reactHost is
 * built from that same host. onCreate sets up SoLoader before load() runs.
 */
package com.raldatia.app

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.load
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

/** The app's Application: registers React Native's own package and the app's five packages. */
open class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        // MainReactPackage supplies React Native's own modules. The test JsSide skips it and
        // builds modules from the other five, so a package added here is tested automatically.
        override fun getPackages(): List<ReactPackage> =
            listOf(
                MainReactPackage(),
                AppUpdatePackage(),
                AppVersionPackage(),
                LocalScoresPackage(),
                LyricFollowPackage(),
                ScorePlaybackPackage(),
            )

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      }

  override val reactHost: ReactHost
    get() = getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // SoLoader has to be ready before load(), which needs native libraries.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    // The new architecture is on, as MainActivity's delegate wrapper is told.
    load()
  }
}
