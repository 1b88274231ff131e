/*
 * Drives AppUpdateModule's download and install flow against UpdateHost, a local server that
 * serves the files in target/update/downloads. Three shadows make Robolectric act like a device
 * here: ShadowArguments hands out Java maps, ShadowApkDataSource reads APK bytes for signature
 * checks, and ShadowRealSigners reports an APK's real signers. Before each test, the installed app
 * is signed like update.apk, the app comes to the foreground and the clock moves on a second.
 * After each test the server is closed.
 */
package com.raldatia.app

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import stubs.UpdateHost

/** React Native's createMap needs its native code; its own tests use a JavaOnlyMap instead. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    /**
     * A JavaOnlyMap is a plain Java map, so tests can read results and event payloads back with
     * getString.
     */
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
  }
}

/** The host's APK reader: Robolectric cannot map the file, so it is read through a channel. */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowApkDataSource {
  @RealObject lateinit var real: Any

  @Implementation
  fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
    val fd = ReflectionHelpers.getField<FileDescriptor>(real, "mFd")
    // The offset the digester asks for is relative to where this source starts in the file, held
    // in mFilePosition.
    val start = ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset
    val buffer = ByteBuffer.allocate(size)
    val channel = FileInputStream(fd).channel
    // A single read may return fewer bytes than asked, so this loops until the buffer holds size
    // bytes or read returns -1 at end of file. Positional reads leave the channel's own position
    // alone.
    while (buffer.hasRemaining() && channel.read(buffer, start + buffer.position()) >= 0) Unit
    // flip sets the limit to the bytes read and the position to 0, so the digester consumes from
    // the start.
    buffer.flip()
    // DataDigester is a hidden platform type, so consume is looked up by reflection and made
    // accessible.
    digester.javaClass.getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(digester, buffer)
  }
}

/** The host's signing details: Robolectric's own SigningInfo shadow ignores the real ones. */
@Implements(SigningInfo::class)
class ShadowRealSigners {
  @RealObject lateinit var real: SigningInfo

  /**
   * The signers come from the package's parsed signingDetails, so the signers set by
   * signInstalledAppAs reach the module's checks.
   */
  @Implementation fun getApkContentsSigners(): Array<Signature> = real.signingDetails.signatures
}

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowArguments::class, ShadowApkDataSource::class, ShadowRealSigners::class],
    instrumentedPackages = ["com.facebook.react.bridge"])
class AppUpdateTest {
  private val side = JsSide()
  private val module = side.module<AppUpdateModule>()
  private val served = File("target/update/downloads").absoluteFile
  private val update = File(served, "update.apk")
  private val cache = File(side.app.cacheDir, "updates")
  private lateinit var host: UpdateHost

  @Before
  fun start() {
    host = UpdateHost(served, File("target/update/host.p12"), "secret")
    side.signInstalledAppAs(update)
    side.resume()
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
  }

  @After fun stop() = host.close()

  /**
   * The defaults describe a valid update: the served update.apk with its real size and SHA-256,
   * and a URL on the update host. versionCode 160 is above the installed 159 that StartTest
   * expects. Numbers are Doubles because JS numbers arrive that way.
   */
  private fun spec(
      apk: File = update,
      url: String = "https://updates.example/downloads/${apk.name}",
      version: Double = 160.0,
      name: String = "1.2.3",
      size: Long = apk.length(),
      hash: String = sha256(apk),
      id: String = "u1",
  ) = JavaOnlyMap.of("id", id, "downloadUrl", url, "versionCode", version, "versionName", name, "sizeBytes", size.toDouble(), "sha256", hash)

  private fun download(spec: JavaOnlyMap) = RecordingPromise().also { module.download(spec, it) }

  /**
   * Keeps the phase of each progress event in the order the events were emitted.
   */
  private fun phases() = side.events.filter { it.first == "RaldatiaUpdateProgress" }.map { (it.second as JavaOnlyMap).getString("phase") }

  @Test
  fun downloadKeepsTheVerifiedApkAndReusesIt() {
    assertEquals(true, download(spec()).await().value)
    // The cached file's name joins versionCode and hash, for example update-160-<64 hex>.apk.
    assertEquals(listOf("update-160-${sha256(update)}.apk"), cache.list()!!.toList())
    assertEquals(listOf("downloading", "verifying", "ready"), phases())
    // Closing the server before the second download shows that the verified file in the cache is
    // reused without a request.
    host.close()
    assertEquals(true, download(spec()).await().value)
  }

  @Test
  fun specsAreRefusedBeforeAnyRequest() {
    // E_URL covers another host, plain http, a query string and a non-.apk name. E_METADATA covers
    // a malformed hash, size 0, a two-part versionName and a fractional versionCode. E_VERSION
    // covers 159, which is not above the installed 159.
    val refusals = mapOf(
        "E_URL" to listOf(spec(url = "https://other.example/downloads/update.apk"), spec(url = "http://updates.example/downloads/update.apk"),
            spec(url = "https://updates.example/downloads/update.apk?x=1"), spec(url = "https://updates.example/downloads/update.zip")),
        "E_METADATA" to listOf(spec(hash = "0"), spec(size = 0), spec(name = "1.2"), spec(version = 160.5)),
        "E_VERSION" to listOf(spec(version = 159.0)))
    refusals.forEach { (code, specs) -> specs.forEach { assertEquals(code, download(it).await().code) } }
  }

  @Test
  fun downloadsThatFailVerificationLeaveNoFile() {
    // These are caught only after downloading: a size one byte too large, a well-formed but wrong
    // hash, and other.apk signed by another certificate. The empty cache afterwards shows that no
    // failed file stays.
    assertEquals("E_SIZE", download(spec(size = update.length() + 1)).await().code)
    assertEquals("E_HASH", download(spec(hash = "0".repeat(64))).await().code)
    assertEquals("E_SIGNATURE", download(spec(apk = File(served, "other.apk"))).await().code)
    assertEquals(emptyList<String>(), cache.list()!!.toList())

    // Only one download runs at a time. Another id gets E_BUSY while u1 runs, and cancelling u1 by
    // its id rejects that download with E_CANCELLED.
    val running = download(spec())
    assertEquals("E_BUSY", download(spec(id = "u2")).await().code)
    module.cancel("u1")
    assertEquals("E_CANCELLED", running.await().code)
  }

  private fun install() = call { module.install(spec(), it) }

  @Test
  fun installOpensTheSystemInstallerOrAsksForPermissionFirst() {
    download(spec()).await()
    shadowOf(side.app.packageManager).setCanRequestPackageInstalls(true)
    // With install permission, the module opens an ACTION_VIEW intent for a content URI from the
    // app's updates provider, grants read access, and resolves "installer".
    assertEquals("installer", install().value)
    val installer = shadowOf(side.activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    assertEquals("content://com.raldatia.app.updates/updates/update-160-${sha256(update)}.apk", installer.data.toString())
    assertEquals("application/vnd.android.package-archive", installer.type)
    assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

    shadowOf(side.app.packageManager).setCanRequestPackageInstalls(false)
    // Without permission, the module opens the unknown-sources settings and resolves "permission".
    // Once permission is granted and the app resumes, it emits an installer phase and opens the
    // installer itself.
    assertEquals("permission", install().value)
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(side.activity).nextStartedActivity.action)
    shadowOf(side.app.packageManager).setCanRequestPackageInstalls(true)
    side.resume()
    // Up to 200 rounds of 25 ms, running the main looper until the last phase is installer.
    repeat(200) { if (phases().last() != "installer") { ShadowLooper.idleMainLooper(); Thread.sleep(25) } }
    assertEquals(Intent.ACTION_VIEW, shadowOf(side.activity).nextStartedActivity.action)

    // Installing is refused with E_BACKGROUND while the app is paused.
    side.context.onHostPause()
    assertEquals("E_BACKGROUND", install().code)
  }
}
