package com.raldatia.app

import android.os.Process

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.common.LifecycleState

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Runs a native lyric-following session for JavaScript. On one background thread, start installs
 * the model from assets, loads the native library once and opens the session. configure, stop and
 * read address that session by numeric id. The atomic `wanted` holds the one session JS still
 * wants, and queued steps recheck it along with `foreground` and `disposed`. As a result, a stop,
 * pause, dispose or newer start makes pending work give up. Host pause, destroy and invalidate all
 * clear the session and stop it natively.
 */
class LyricFollowModule(private val app: ReactApplicationContext) :
    ReactContextBaseJavaModule(app), LifecycleEventListener {
  /**
   * The single thread serializes install, native start, configure and stop, so `model` and
   * `started` are only touched there.
   */
  private val executor =
      Executors.newSingleThreadExecutor { task ->
        Thread({ Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); task.run() },
            "LyricModel")
      }
  private val wanted = AtomicLong()
  private val store = LyricModelStore(app.filesDir, LyricModelConfig.SPEC)
  private var model: File? = null
  /**
   * Volatile because read and stop check it on the calling thread.
   */
  @Volatile private var loaded = false
  private var started = 0L
  /**
   * keywords and revision are read when the queued job runs, so a configure made before a pending
   * start reaches nativeStart.
   */
  @Volatile private var keywords = ""
  @Volatile private var foreground = app.lifecycleState == LifecycleState.RESUMED
  @Volatile private var disposed = false
  @Volatile private var revision = 0

  override fun getName() = "RaldatiaLyricFollow"

  init {
    app.addLifecycleEventListener(this)
  }

  /**
   * Throws IllegalStateException once disposed or interrupted. It is passed to store.install as
   * its second callback.
   */
  private fun active() {
    check(!disposed && !Thread.currentThread().isInterrupted)
  }
  private fun prepareModel(): File {
    // Returns the cached file after the first successful install, so later starts skip the store.
    model?.let { return it }
    active()
    val installed =
        store.install({ name -> app.assets.open("${LyricModelConfig.ASSET_PATH}/$name") }) {
          active()
        }
    model = installed
    File(app.filesDir, "lyric-model-downloads").deleteRecursively()
    File(app.filesDir, "lyric-model-cn-0.22-3af8b0e7").deleteRecursively()
    return installed
  }

  @ReactMethod
  fun prepare() {
    if (disposed) return
    executor.execute {
      try {
        prepareModel()
      } catch (_: Exception) {
        // Ignored; start() installs the model again if needed.
      }
    }
  }

  @ReactMethod
  fun start(session: Double, version: Double, keys: String, promise: Promise) {
    // A NaN or infinite session id, or keys longer than 32768 chars, resolve false without queuing
    // anything.
    if (disposed || !foreground || !session.isFinite() || keys.length > 32768) {
      promise.resolve(false)
      return
    }
    // toLong truncates toward zero, so 3.9 and 3.0 both name session 3.
    val id = session.toLong()
    wanted.set(id)
    keywords = keys
    revision = version.toInt()
    executor.execute {
      try {
        val path = prepareModel().absolutePath
        // Rechecked after the possibly slow install, since a pause, dispose or newer start may
        // have happened meanwhile.
        if (disposed || !foreground || wanted.get() != id) return@execute
        if (!loaded) {
          System.loadLibrary("react-native-audio-api")
          loaded = true
        }
        nativeStart(path, id, revision, keywords)
        started = id
        // If the state changed while nativeStart ran, the session is signalled at once.
        if (disposed || !foreground || wanted.get() != id) nativeSignal(id)
      } catch (_: Throwable) {
        // Failures leave the session unstarted.
      }
    }
    // True only means the request was accepted. Install and nativeStart run later, and their
    // failures are not reported.
    promise.resolve(true)
  }

  @ReactMethod
  fun configure(session: Double, version: Double, keys: String) {
    val id = session.toLong()
    if (disposed || wanted.get() != id || keys.length > 32768) return
    keywords = keys
    revision = version.toInt()
    executor.execute {
      // Forwarded only if this id's native session actually started. Otherwise the stored keys
      // wait for nativeStart.
      if (loaded && !disposed && wanted.get() == id && started == id)
          nativeConfigure(id, revision, keywords)
    }
  }
  @ReactMethod
  fun stop(session: Double, promise: Promise) {
    val id = session.toLong()
    // Clears `wanted` only if it still holds this id, so stopping an old session cannot cancel a
    // newer one.
    wanted.compareAndSet(id, 0L)
    // Sent on the caller's thread, ahead of the queued nativeStop.
    if (loaded) nativeSignal(id)
    if (disposed) {
      promise.resolve(null)
      return
    }
    executor.execute {
      try {
        if (loaded) nativeStop(id)
        if (started == id) started = 0L
      } finally {
        // Resolves even if nativeStop throws.
        promise.resolve(null)
      }
    }
  }

  @ReactMethod
  fun read(session: Double, promise: Promise) {
    val id = session.toLong()
    // Runs synchronously. A stale id, a paused host or an unloaded library give null.
    promise.resolve(if (loaded && foreground && wanted.get() == id) nativeRead(id) else null)
  }

  override fun onHostResume() {
    foreground = true
  }
  override fun onHostPause() {
    foreground = false
    // Clears `wanted` so pending start jobs fail their rechecks. With no session, id is 0 and is
    // still passed to the native calls.
    val id = wanted.getAndSet(0L)
    if (loaded) nativeSignal(id)
    if (!disposed)
        executor.execute {
          if (loaded) nativeStop(id)
          started = 0L
        }
  }

  /**
   * Destroy is handled exactly as a pause.
   */
  override fun onHostDestroy() = onHostPause()
  override fun invalidate() {
    // Set first so that new calls and queued jobs bail out.
    disposed = true
    foreground = false
    app.removeLifecycleEventListener(this)
    val id = wanted.getAndSet(0L)
    if (loaded) nativeSignal(id)
    executor.execute { if (loaded) nativeStop(id) }
    // shutdown still runs queued tasks, including that nativeStop, but rejects new ones. That is
    // why the other paths check `disposed` before queuing.
    executor.shutdown()
    super.invalidate()
  }

  private external fun nativeStart(path: String, session: Long, revision: Int, keys: String)

  private external fun nativeConfigure(session: Long, revision: Int, keys: String)

  private external fun nativeStop(session: Long)
  private external fun nativeSignal(session: Long)
  private external fun nativeRead(session: Long): String?
}
