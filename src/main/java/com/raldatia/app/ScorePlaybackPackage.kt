/*
 * Registers ScorePlaybackModule as the package's only native module and supplies no view managers.
 */
package com.raldatia.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

internal class ScorePlaybackPackage : ReactPackage {
  /**
   * Creates a new module instance for each React context passed in.
   */
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> = listOf(ScorePlaybackModule(context))
  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
