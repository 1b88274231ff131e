/*
 * Prints one call to each registered module, made as JS would make it, then a download from
 * UpdateHost and the names of the events emitted. The local call helper prints the rejection code
 * if there is one, otherwise the resolved value. The download needs AppUpdateTest's setup: its
 * shadows, the installed app signed as update.apk, and a spec whose size and hash come from the
 * served file.
 */
package com.raldatia.app

import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.UpdateHost

/**
 * The README's start: MainApplication under Robolectric, its registered modules over a React
 * context, one call to each as the JS side would make it, and what comes back. Run it with
 * `mvn -q test -Dtest=ReadmeExample`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowArguments::class, ShadowApkDataSource::class, ShadowRealSigners::class],
    instrumentedPackages = ["com.facebook.react.bridge"])
class ReadmeExample {
  @Test
  fun start() {
    val side = JsSide()
    side.resume()
    // This local call hides the top-level call and delegates to it, adding the printed line.
    fun call(name: String, work: (RecordingPromise) -> Unit) = call(work).let { println("$name -> ${it.code ?: it.value}") }

    println("RaldatiaAppVersion.getConstants() -> ${side.module<AppVersionModule>().constants}")
    call("RaldatiaLocalScores.uuid()") { side.module<LocalScoresModule>().uuid(it) }
    call("RaldatiaLyricFollow.start(1, 1, \"春风\")") { side.module<LyricFollowModule>().start(1.0, 1.0, "春风", it) }
    call("RaldatiaScorePlayback.start(\"Song\", \"Artist\")") { side.module<ScorePlaybackModule>().start("Song", "Artist", it) }

    // The update host's part: the stand-in server, and the installed app signed as the update is.
    val apk = File("target/update/downloads/update.apk").absoluteFile
    side.signInstalledAppAs(apk)
    val spec = JavaOnlyMap.of("id", "160", "downloadUrl", "https://updates.example/downloads/update.apk", "versionCode", 160.0,
        "versionName", "1.2.3", "sizeBytes", apk.length().toDouble(), "sha256", sha256(apk))
    // use closes the server once the download has settled.
    UpdateHost(apk.parentFile, File("target/update/host.p12"), "secret").use {
      call("RaldatiaAppUpdate.download(spec)") { side.module<AppUpdateModule>().download(spec, it) }
    }
    println("events -> ${side.events.map { it.first }}")
  }
}
