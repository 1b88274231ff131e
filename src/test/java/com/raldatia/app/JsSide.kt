/*
 * Builds the world the module tests share. TestApplication skips the native start, and
 * registeredPackages reads MainApplication's package list. JsSide wraps a BridgeReactContext that
 * records every event emitted to JS in events. Modules are built from those packages, so tests
 * exercise exactly what MainApplication registers. RecordingPromise lets a test wait for a
 * module's async result while it runs the main looper, and call puts the two together.
 */
package com.raldatia.app

import android.content.pm.PackageManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.shell.MainReactPackage
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** MainApplication without React Native's native start (SoLoader, feature flags over JNI). */
class TestApplication : MainApplication() {
  override fun onCreate() = Unit
}

/** The packages MainApplication registers, read as React Native reads them. */
fun registeredPackages(app: MainApplication): List<ReactPackage> =
    ReactNativeHost::class.java.getDeclaredMethod("getPackages").run {
      isAccessible = true
      @Suppress("UNCHECKED_CAST")
      invoke(app.reactNativeHost) as List<ReactPackage>
    }

/**
 * Plays the JavaScript side of a running app: a React context whose events are recorded, with the
 * app's modules created from the packages MainApplication registers.
 */
class JsSide(val app: MainApplication = RuntimeEnvironment.getApplication() as MainApplication) {
  /**
   * Modules may emit from worker threads while a test reads the list, so it is a
   * CopyOnWriteArrayList.
   */
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()
  private val emitter = RCTDeviceEventEmitter { name, data -> events.add(name to data) }
  val context =
      object : BridgeReactContext(app) {
        // Reporting an active instance lets modules emit. getJSModule hands back the recording
        // emitter whatever type is asked for.
        override fun hasActiveReactInstance() = true

        @Suppress("UNCHECKED_CAST")
        override fun <T : JavaScriptModule> getJSModule(type: Class<T>): T = emitter as T
      }
  /**
   * Keyed by each module's name, which StartTest compares against the JS-facing names.
   */
  val modules: Map<String, NativeModule> =
      registeredPackages(app)
          .filterNot { it is MainReactPackage }
          .flatMap { it.createNativeModules(context) }
          .associateBy { it.name }

  /**
   * single() throws unless exactly one registered module has type T.
   */
  inline fun <reified T> module(): T = modules.values.filterIsInstance<T>().single()

  /** The app's MainActivity, attached but not created: its onCreate needs React Native's native side. */
  val activity: MainActivity by lazy { Robolectric.buildActivity(MainActivity::class.java).get() }

  /** The app comes to the foreground with MainActivity as the current activity. */
  fun resume() = context.onHostResume(activity)

  /** The host's part: the installed app is signed with the certificate that signs [apk]. */
  fun signInstalledAppAs(apk: File) {
    val pm = app.packageManager
    // Copies the signer set from the APK's archive info onto the installed package's info.
    shadowOf(pm).getInternalMutablePackageInfo(app.packageName).signingInfo =
        pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)!!.signingInfo
  }
}

/** Calls a module method as JS would and waits until it settles. */
fun call(work: (RecordingPromise) -> Unit) = RecordingPromise().also(work).await()

/**
 * Two lower-case hex digits per byte, 64 characters in all, the form the update spec's sha256
 * takes.
 */
fun sha256(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

/** Records how a module settles, as JS would see it. */
class RecordingPromise : Promise {
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  /** Waits for the module's worker, running the main looper meanwhile. */
  fun await(): RecordingPromise {
    // Up to 400 waits of 50 ms, about 20 seconds. Each round first runs pending main-looper work,
    // because a module may settle only after main-thread work.
    repeat(400) {
      ShadowLooper.idleMainLooper()
      if (settled.await(50, TimeUnit.MILLISECONDS)) return this
    }
    error("promise never settled")
  }

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  private fun fail(code: String?) {
    // A rejection with no code is recorded as E_UNKNOWN, so a failed promise always has a code.
    this.code = code ?: "E_UNKNOWN"
    settled.countDown()
  }

  /**
   * Every reject overload ends in fail and keeps only the code.
   */
  override fun reject(code: String, message: String?) = fail(code)
  override fun reject(code: String, throwable: Throwable?) = fail(code)
  override fun reject(code: String, message: String?, throwable: Throwable?) = fail(code)
  override fun reject(throwable: Throwable) = fail(null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(null)
  override fun reject(code: String, userInfo: WritableMap) = fail(code)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail(code)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(code)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code)
  @Deprecated("") override fun reject(message: String) = fail(null)
}
