/*
 * Exposes a JS module named RaldatiaScorePlayback that starts and stops ScorePlaybackService.
 * start stores the module in the service's shared owner field, so the service can call pauseEngine
 * or backgroundUnavailable, which emit device events to JS.
 */
package com.raldatia.app

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.modules.core.DeviceEventManagerModule

internal class ScorePlaybackModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = "RaldatiaScorePlayback"

  /**
   * Runs on the UI thread. The promise resolves true once the start request is accepted, or false
   * if it throws a RuntimeException, in which case ownership is released.
   */
  @ReactMethod fun start(title: String, artist: String, promise: Promise) = UiThreadUtil.runOnUiThread {
    ScorePlaybackService.owner = this
    try {
      ContextCompat.startForegroundService(
        context,
        Intent(context, ScorePlaybackService::class.java).putExtra("title", title).putExtra("artist", artist),
      )
      promise.resolve(true)
    } catch (e: RuntimeException) { release(); promise.resolve(false) }
  }
  @ReactMethod fun stop() = UiThreadUtil.runOnUiThread { release() }

  private fun release() {
    // Only the module that is the current owner stops the service, so another instance cannot stop
    // a session it did not start.
    if (ScorePlaybackService.owner !== this) return
    ScorePlaybackService.owner = null
    context.stopService(Intent(context, ScorePlaybackService::class.java))
  }
  internal fun pauseEngine() = emit("raldatiaScorePlaybackPause")
  internal fun backgroundUnavailable() = emit("raldatiaScorePlaybackUnavailable")
  private fun emit(event: String) {
    // Events are dropped when there is no active React instance.
    if (context.hasActiveReactInstance()) {
      context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(event, null)
    }
  }
  /**
   * Stops playback when the module is torn down.
   */
  override fun invalidate() { stop(); super.invalidate() }
}
