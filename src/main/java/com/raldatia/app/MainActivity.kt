/*
 * Starts React Native under the component name "main" with an Expo delegate wrapper. It applies
 * the app theme before creation and changes how Back behaves at the root on older Android
 * versions.
 */
package com.raldatia.app

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.AppTheme)
    // Passes null so the superclass does not restore the saved instance state.
    super.onCreate(null)
  }

  override fun getMainComponentName(): String = "main"
  /**
   * The Fabric flag comes from DefaultNewArchitectureEntryPoint.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate = 
    ReactActivityDelegateWrapper(this, true, object : DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled) {})

  override fun invokeDefaultOnBackPressed() {
    // Up to API 30, move the task to the background instead of finishing the root activity.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // Falls back to the default behaviour when moveTaskToBack returns false.
      if (!moveTaskToBack(false)) super.invokeDefaultOnBackPressed()
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
