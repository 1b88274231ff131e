/*
 * Exercises LocalScoresModule, which keeps picked score files under noBackupFilesDir/local-scores
 * and rendered pages under cacheDir/local-score-pages. PickedFiles acts as the system's document
 * provider, serving files from cacheDir/picked with their names. pick answers the module's picker
 * request with a ClipData of those URIs. ShadowRename gives Os.rename a real file move, and native
 * graphics mode lets images be decoded and drawn. The tests cover picking, inspecting, rendering,
 * raw reads and writes, compare-and-set metadata and sweeping unreferenced files.
 */
package com.raldatia.app

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.media.ExifInterface
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.system.Os
import android.util.Base64
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The picker's side: content:// files with display names, as the system's providers serve them. */
class PickedFiles : ContentProvider() {
  override fun onCreate() = true
  /**
   * The URI's last segment names the file in cacheDir/picked, both for opening and as the display
   * name in query.
   */
  private fun file(uri: Uri) = File(context!!.cacheDir, "picked/${uri.lastPathSegment}")
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
      ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
      MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
  override fun getType(uri: Uri): String? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** The host's rename, which Robolectric leaves a no-op. */
@Implements(Os::class)
class ShadowRename {
  companion object {
    /**
     * check turns a failed renameTo into an IllegalStateException, as a failed rename would throw.
     */
    @JvmStatic @Implementation fun rename(from: String, to: String) = check(File(from).renameTo(File(to)))
  }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowRename::class])
class LocalScoresTest {
  private val side = JsSide()
  private val module = side.module<LocalScoresModule>()
  private val root = File(side.app.noBackupFilesDir, "local-scores")
  private val pages = File(side.app.cacheDir, "local-score-pages")

  init {
    // Registers PickedFiles under the authority picked, which the URIs built by image use.
    Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
    side.resume()
  }

  /**
   * Writes a width × height image with its left half blue, in the given ImageIO format, and
   * returns its content URI.
   */
  private fun image(name: String, format: String, width: Int = 40, height: Int = 20): Uri {
    val file = File(side.app.cacheDir, "picked/$name").apply { parentFile!!.mkdirs() }
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    image.graphics.apply { color = java.awt.Color.BLUE; fillRect(0, 0, width / 2, height) }
    check(ImageIO.write(image, format, file))
    return Uri.parse("content://picked/$name")
  }

  /** Answers the module's picker request as the system picker would. */
  private fun pick(vararg uris: Uri, result: Int = Activity.RESULT_OK): RecordingPromise {
    val promise = RecordingPromise()
    module.select("files", promise)
    val request = shadowOf(side.activity).nextStartedActivityForResult
    // The module must ask with request code 4827, and the reply is delivered with the same code.
    assertEquals(4827, request.requestCode)
    // The first URI starts the clip and the rest are added as items, as a multi-select picker
    // returns them.
    val data = Intent().apply { clipData = ClipData.newRawUri("", uris[0]).also { clip -> uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) } } }
    side.context.onActivityResult(side.activity, 4827, result, data)
    return promise.await()
  }

  private fun stored(name: String, format: String) =
      JSONArray(pick(image(name, format)).value as String).getJSONObject(0).getString("key")

  @Test
  fun selectCopiesPickedImagesIntoPrivateStorage() {
    val picked = JSONArray(pick(image("a.png", "png"), image("b.jpg", "jpg")).value as String)
    // Results keep the pick order and the original names, and each key names a file in root.
    assertEquals(listOf("a.png", "b.jpg"), (0 until 2).map { picked.getJSONObject(it).getString("name") })
    (0 until 2).forEach { assertTrue(File(root, picked.getJSONObject(it).getString("key")).isFile) }

    val bmp = File(root, stored("c.bmp", "bmp")).readBytes()
    // A BMP is stored as JPEG, so the stored file starts with the JPEG marker bytes ff d8 ff.
    assertEquals(listOf(0xff, 0xd8, 0xff), bmp.take(3).map { it.toInt() and 0xff })

    val before = root.list()!!.toSet()
    assertEquals("LOCAL_SCORE", pick(image("d.png", "png"), Uri.fromFile(File(side.app.cacheDir, "picked/d.png"))).code)
    assertEquals(before, root.list()!!.toSet())
    // A cancelled picker resolves an empty JSON array.
    assertEquals("[]", pick(image("e.png", "png"), result = Activity.RESULT_CANCELED).value)

    // While one select is still waiting for the picker, a second fails with PICK.
    module.select("photos", RecordingPromise())
    assertEquals("PICK", call { module.select("files", it) }.code)
  }

  @Test
  fun inspectAndPictureDescribeAndRenderAStoredImage() {
    val png = stored("a.png", "png")
    // inspect reports the MIME type, byte size, page count and SHA-256 of the stored file. Content
    // that is no known image gives LOCAL_SCORE.
    val info = JSONObject(call { module.inspect(png, it) }.value as String)
    assertEquals("image/png", info.getString("type"))
    assertEquals(File(root, png).length(), info.getLong("size"))
    assertEquals(1, info.getInt("pages"))
    assertEquals(sha256(File(root, png)), info.getString("hash"))
    assertEquals("image/jpeg", JSONObject(call { module.inspect(stored("b.jpg", "jpg"), it) }.value as String).getString("type"))
    val unknown = call { module.uuid(it) }.value as String
    File(root, unknown).writeText("plain text")
    assertEquals("LOCAL_SCORE", call { module.inspect(unknown, it) }.code)

    // A requested width of 10 gives a page file named <key>-0-64.jpg in pages. The reported size
    // is the source's 40×20.
    val page = JSONObject(call { module.picture(png, 0, 10, it) }.value as String)
    val out = File(pages, "$png-0-64.jpg")
    assertEquals(Uri.fromFile(out).toString(), page.getString("uri"))
    assertEquals(40 to 20, page.getInt("width") to page.getInt("height"))

    val rotated = stored("r.jpg", "jpg")
    // EXIF orientation 6 means a quarter turn, so the 40×20 image is reported as 20×40.
    ExifInterface(File(root, rotated).path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
    val turned = JSONObject(call { module.picture(rotated, 0, 1080, it) }.value as String)
    assertEquals(20 to 40, turned.getInt("width") to turned.getInt("height"))
    File(root, rotated).delete()
    // The same answer comes back after the source is deleted, so it does not need the stored file.
    assertEquals(turned.toString(), call { module.picture(rotated, 0, 1080, it) }.value)
  }

  @Test
  fun readWriteRemoveAndUuid() {
    val key = call { module.uuid(it) }.value as String
    UUID.fromString(key)
    val data = Base64.encodeToString("hello".toByteArray(), Base64.NO_WRAP)
    // write puts Base64 data at offset 3 (a JS number). A 5-byte read at offset 3 returns the same
    // Base64.
    call { module.write(key, 3.0, data, it) }
    assertEquals(data, call { module.read(key, 3.0, 5, it) }.value)
    // Reads of 0 bytes or 524289 bytes (one over 512 KiB) are refused, and so is a key that climbs
    // out of root.
    assertEquals("LOCAL_SCORE", call { module.read(key, 0.0, 0, it) }.code)
    assertEquals("LOCAL_SCORE", call { module.read(key, 0.0, 524289, it) }.code)
    assertEquals("LOCAL_SCORE", call { module.read("../$key", 0.0, 1, it) }.code)
    // remove also deletes the key's rendered pages.
    val page = File(pages.apply { mkdirs() }, "$key-0-64.jpg").apply { writeText("page") }
    call { module.remove(key, it) }
    assertFalse(File(root, key).exists())
    assertFalse(page.exists())
  }

  @Test
  fun casMetaReplacesOnlyWhatItWasGiven() {
    // Each swap succeeds only when the expected value matches what is stored. A stale expectation
    // returns false and leaves the value as it was.
    assertEquals(true, call { module.casMeta("library", "", "[1]", it) }.value)
    assertEquals("[1]", call { module.getMeta("library", it) }.value)
    assertEquals(false, call { module.casMeta("library", "[0]", "[2]", it) }.value)
    assertEquals(true, call { module.casMeta("library", "[1]", "[2]", it) }.value)
    assertEquals("[2]", call { module.getMeta("library", it) }.value)
    assertEquals(true, call { module.casMeta("library", "[2]", "", it) }.value)
    assertEquals("", call { module.getMeta("library", it) }.value)
    // Metadata names containing a slash or a dot are refused.
    assertEquals("LOCAL_SCORE", call { module.casMeta("a/b", "", "x", it) }.code)
    assertEquals("LOCAL_SCORE", call { module.casMeta("a.b", "", "x", it) }.code)
  }

  @Test
  fun sweepDeletesOnlyUnreferencedFiles() {
    val (library, job, listed, old, recent) = List(5) { UUID.randomUUID().toString() }
    listOf(library, job, listed, old, recent).forEach { File(root.apply { mkdirs() }, it).writeText(it) }
    // old is made 8 days old. The other four are fresh.
    File(root, old).setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000)
    val song = { key: String -> JSONObject().put("files", JSONArray().put(JSONObject().put("key", key))) }
    File(root, "meta-library").writeText(JSONArray().put(song(library)).toString())
    File(root, "meta-job-1").writeText(JSONObject().put("songs", JSONArray().put(song(job))).toString())
    pages.mkdirs()
    val listedPage = File(pages, "$listed-0-64.jpg").apply { writeText("page") }
    val libraryPage = File(pages, "$library-0-64.jpg").apply { writeText("page") }

    // library is kept because meta-library references it, and job because a song in meta-job-1
    // does. recent is unreferenced but fresh. listed is deleted although fresh, because it was
    // passed in and nothing references it. old is deleted for its age. Only the unreferenced
    // listed key loses its page.
    call { module.sweep(JSONArray(listOf(listed, library)).toString(), it) }
    assertEquals(setOf(library, job, recent, "meta-library", "meta-job-1"), root.list()!!.toSet())
    assertFalse(listedPage.exists())
    assertTrue(libraryPage.exists())
  }
}
