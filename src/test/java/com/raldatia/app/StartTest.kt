/*
 * Checks start-up pieces that need no native runtime: the five module names MainApplication
 * registers, MainActivity's main component, resource ids, AppVersionModule's constants and
 * ScorePlaybackModule's foreground service. startPlayback waits for the module's start to resolve
 * and takes the service intent it sent. It then runs that service through create and startCommand
 * so its notification can be inspected.
 */
package com.raldatia.app

import android.app.Notification
import android.content.pm.PackageManager
import com.facebook.react.ReactActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
  private val side = JsSide()

  @Test
  fun mainApplicationRegistersTheAppsModulesAndMainActivityTheMainComponent() {
    assertEquals(
        setOf("RaldatiaAppUpdate", "RaldatiaAppVersion", "RaldatiaLocalScores", "RaldatiaLyricFollow", "RaldatiaScorePlayback"),
        side.modules.keys)
    assertEquals("main", (side.activity as ReactActivity).reactActivityDelegate.mainComponentName)
    // The committed R.java ids name the resources that the resource apk holds.
    val names = listOf(R.style.AppTheme, R.style.Theme_App_SplashScreen, R.xml.update_paths, R.mipmap.ic_launcher, R.string.app_name)
    // getResourceName returns package:type/name, and only the part after the colon is compared.
    assertEquals(
        listOf("style/AppTheme", "style/Theme.App.SplashScreen", "xml/update_paths", "mipmap/ic_launcher", "string/app_name"),
        names.map { side.app.resources.getResourceName(it).substringAfter(':') })
  }

  @Test
  fun appVersionConstants() {
    val module = side.module<AppVersionModule>()
    val constants = module.constants
    assertEquals("0.2.155", constants["versionName"])
    assertEquals(159, constants["versionCode"])
    assertEquals(false, constants["isEmulator"])
    assertEquals(android.os.Build.MANUFACTURER, constants["manufacturer"])
    assertEquals("phone", constants["deviceType"])
    // The constants are read again after each change. Hardware ranchu makes isEmulator true, a
    // smallest width of 600dp makes the device a tablet, and the PC feature outranks that.
    ShadowBuild.setHardware("ranchu")
    RuntimeEnvironment.setQualifiers("+sw600dp")
    assertEquals(true, module.constants["isEmulator"])
    assertEquals("tablet", module.constants["deviceType"])
    shadowOf(side.app.packageManager).setSystemFeature(PackageManager.FEATURE_PC, true)
    assertEquals("pc", module.constants["deviceType"])
  }

  private fun startPlayback(title: String): ScorePlaybackService {
    val promise = RecordingPromise()
    side.module<ScorePlaybackModule>().start(title, "Artist", promise)
    assertEquals(true, promise.await().value)
    val intent = shadowOf(side.app).nextStartedService
    assertEquals(ScorePlaybackService::class.java.name, intent.component?.className)
    return Robolectric.buildService(ScorePlaybackService::class.java, intent).create().startCommand(0, 1).get()
  }

  @Test
  fun scorePlaybackRunsInTheForegroundAndItsPauseActionAsksJsToPause() {
    val service = startPlayback("Song")
    val shadow = shadowOf(service)
    // The test expects notification id 142, with the title and artist as the notification's title
    // and text and one action.
    assertEquals(142, shadow.lastForegroundNotificationId)
    val notification = shadow.lastForegroundNotification
    assertEquals("Song", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Artist", notification.extras.getString(Notification.EXTRA_TEXT))
    assertEquals("暂停", notification.actions.single().title)
    // Replaying the action's PendingIntent into onStartCommand emits raldatiaScorePlaybackPause
    // with no data, and the service stops itself.
    val pause = shadowOf(notification.actions.single().actionIntent).savedIntent
    service.onStartCommand(pause, 0, 2)
    assertEquals(listOf("raldatiaScorePlaybackPause" to null), side.events)
    assertTrue(shadow.isStoppedBySelf)

    side.module<ScorePlaybackModule>().stop()
    // The stop request shows up only after the main looper has run.
    ShadowLooper.idleMainLooper()
    assertEquals(ScorePlaybackService::class.java.name, shadowOf(side.app).nextStoppedService.component?.className)
  }

  @Test
  fun anEmptyTitleStartsNothing() {
    // With an empty title the service stops itself without a notification and emits nothing.
    val service = startPlayback("")
    assertNull(shadowOf(service).lastForegroundNotification)
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertTrue(side.events.isEmpty())
  }
}
