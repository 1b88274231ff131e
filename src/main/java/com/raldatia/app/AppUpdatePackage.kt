/*
 * Hands React Native the package's one native module, AppUpdateModule, built on the given context.
 * No view managers are supplied, so that list is always empty.
 */
package com.raldatia.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers the AppUpdateModule with the JS bridge. */
class AppUpdatePackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> {
    return listOf(AppUpdateModule(context))
  }

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
