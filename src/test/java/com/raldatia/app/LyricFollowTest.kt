/*
 * Tests LyricFollowModule, which installs a bundled keyword model and runs follow sessions in a
 * native engine on its own executor. prepare copies the model from assets into
 * filesDir/lyric-models. LyricModelStore rejects a file with the wrong hash and leaves neither the
 * target folder nor its .installing folder. Sessions are keyed by a numeric id, and read reports a
 * revision and a keyword count. Pausing the app ends sessions and refuses new ones.
 */
package com.raldatia.app

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every test that reaches the native engine stays here: a JNI library loads once per JVM. */
@RunWith(RobolectricTestRunner::class)
class LyricFollowTest {
  private val side = JsSide()
  private val module = side.module<LyricFollowModule>()
  init {
    side.resume()
  }

  /**
   * Does not wait, so callers drain first so that queued work has run.
   */
  private fun read(session: Double) = RecordingPromise().also { module.read(session, it) }.value

  /** Waits for the module's executor: stop() settles only after every task queued before it. */
  private fun drain() = call { module.stop(0.0, it) }

  @Test
  fun prepareInstallsTheBundledModelAndAnAlteredFileFailsTheInstall() {
    module.prepare()
    drain()
    val folder = File(side.app.filesDir, "lyric-models/zh-kws-3.3m-epoch12-ort-v1")
    LyricModelConfig.SPEC.files.forEach { (name, spec) ->
      val bytes = File(folder, name).readBytes()
      assertEquals(spec.bytes, bytes.size.toLong())
      assertArrayEquals(side.app.assets.open("${LyricModelConfig.ASSET_PATH}/$name").readBytes(), bytes)
    }

    val root = File(side.app.cacheDir, "store")
    // "abcd" has the 4 bytes the spec asks for but not its hash, so the install fails on the hash
    // check.
    val store = LyricModelStore(root, LyricModelSpec("model", mapOf("tokens.txt" to LyricModelFile(4, "0".repeat(64)))))
    val failure = runCatching { store.install({ "abcd".byteInputStream() }) }
    assertTrue(failure.isFailure)
    assertFalse(File(root, "model").exists())
    assertFalse(File(root, "model.installing").exists())
  }

  @Test
  fun sessionsRunInTheEngineWhileTheAppIsInTheForeground() {
    // Keywords are newline-separated, so two lines give 2. configure at revision 2 with three
    // lines replaces them.
    assertEquals(true, call { module.start(1.0, 1.0, "春风\n明月", it) }.value)
    drain()
    assertEquals("{\"revision\":1,\"keywords\":2}", read(1.0))
    module.configure(1.0, 2.0, "春风\n明月\n故乡")
    drain()
    assertEquals("{\"revision\":2,\"keywords\":3}", read(1.0))
    call { module.stop(1.0, it) }
    assertNull(read(1.0))

    module.start(2.0, 1.0, "春风", RecordingPromise())
    drain()
    assertEquals("{\"revision\":1,\"keywords\":1}", read(2.0))
    // 32769 characters, one over 32768, make start resolve false.
    assertEquals(false, call { module.start(3.0, 1.0, "字".repeat(32769), it) }.value)
    side.context.onHostPause()
    drain()
    side.resume()
    assertNull(read(2.0))
    side.context.onHostPause()
    assertEquals(false, call { module.start(4.0, 1.0, "春风", it) }.value)
  }
}
