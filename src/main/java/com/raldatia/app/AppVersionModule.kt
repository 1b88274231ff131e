/*
 * Exports device and build facts to JavaScript as constants of the module named
 * RaldatiaAppVersion. getConstants builds a new map on each call. The map combines fixed version
 * values, Build fields and the results of two private checks. deviceType classifies the hardware,
 * and isEmulator guesses whether the app runs in an emulator.
 */
package com.raldatia.app

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/** Native version and device information for the JS side. */
class AppVersionModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

  override fun getName(): String = "RaldatiaAppVersion"

  /**
   * buildMap keeps insertion order. Every key except deviceType is present on every call.
   */
  override fun getConstants(): Map<String, Any> =
      buildMap {
        put("versionName", "0.2.155")
        put("versionCode", 159)
        put("isEmulator", isEmulator())
        put("manufacturer", Build.MANUFACTURER)
        // Omitted entirely when undetermined so the JS type stays narrow.
        deviceType()?.let { hint -> put("deviceType", hint) }
      }

  /**
   * Classification checks `PackageManager.FEATURE_PC` first and configuration uiMode second.
   * `smallestScreenWidthDp >= 600dp` separates tablet from phone.
   */
  private fun deviceType(): String? {
    // Checked before uiMode, so a PC reports "pc" whatever its configuration says.
    if (reactApplicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_PC)) {
      return "pc"
    }
    val configuration = reactApplicationContext.resources.configuration
    // Any uiMode type other than normal, such as television or car, yields null, which drops
    // deviceType from the map.
    if ((configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) !=
        Configuration.UI_MODE_TYPE_NORMAL) {
      return null
    }
    // Example: smallestScreenWidthDp 600 gives "tablet", 411 gives "phone", and 0 (undefined)
    // gives null.
    return when {
      configuration.smallestScreenWidthDp >= 600 -> "tablet"
      configuration.smallestScreenWidthDp > 0 -> "phone"
      else -> null
    }
  }

  /** Heuristic emulator detection from build fingerprint, model, hardware and product markers. */
  private fun isEmulator(): Boolean =
      with(Build.FINGERPRINT) {
        // `&&` binds tighter than `||`, so brand and device must both start with "generic" to
        // satisfy that clause. Any single matching clause returns true.
        startsWith("generic") ||
            startsWith("unknown") ||
            contains("emulator") ||
            Build.MODEL.contains("google_sdk") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for") ||
            Build.HARDWARE == "goldfish" ||
            Build.HARDWARE == "ranchu" ||
            Build.MANUFACTURER.contains("Genymotion") ||
            Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic") ||
            Build.PRODUCT in
                setOf(
                    "sdk",
                    "google_sdk",
                    "sdk_x86",
                    "sdk_google_phone_x86",
                    "sdk_gphone64_arm64",
                    "vbox86p")
      }
}
