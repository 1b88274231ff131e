/*
 * Creates a fresh LocalScoresModule on each createNativeModules call, bound to the supplied
 * context. The package contributes no view managers and returns an empty list.
 */
package com.raldatia.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Package to register LocalScoresModule with React Native */
class LocalScoresPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> {
    return listOf(LocalScoresModule(context))
  }

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
