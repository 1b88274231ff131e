/*
 * Imports user-picked images and PDFs into app storage that is excluded from backup, under random
 * UUID keys, and lets JavaScript inspect, render, read, write and delete them by key, alongside
 * JSON metadata files. select launches a system picker and parks its promise in picking, and the
 * activity listener copies the results and resolves that promise with a JSON list of keys and
 * names. File work submitted through run goes onto one single-thread executor, so those jobs
 * execute one at a time in submission order. Rendered pages are cached as JPEGs named
 * key-page-width, and sweep and remove clean both directories.
 */
package com.raldatia.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.system.Os
import android.util.Base64
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class LocalScoresModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  /**
   * Because this executor has one thread, casMeta's read, compare and write cannot interleave with
   * another run job, and the shared pending-meta temp file is never written twice at once.
   */
  private val io: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Holds the promise of the single outstanding picker; select refuses to start while it is set,
   * and the listener clears it before resolving.
   */
  private var picking: Promise? = null
  private val root get() = File(ctx.noBackupFilesDir, "local-scores").apply { mkdirs() }
  private val cache get() = File(ctx.cacheDir, "local-score-pages").apply { mkdirs() }
  /**
   * UUID.fromString rejects malformed keys, and re-stringifying gives the canonical lowercase
   * form, so an upper-case key maps to the same file and the name always fits sweep's 36-character
   * pattern.
   */
  private fun file(key: String) = File(root, UUID.fromString(key).toString())

  private fun meta(key: String): File {
    // Restricting keys to lowercase letters, digits and hyphens keeps path separators out, and the
    // meta- prefix keeps these files out of sweep's key pattern.
    require(Regex("[a-z0-9-]{1,90}").matches(key))
    return File(root, "meta-$key")
  }
  private val listener = object : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
      // Only results for the request code that select passes are handled.
      if (requestCode != 4827) return
      val p = picking ?: return
      picking = null
      // Cancelling or returning no data resolves with an empty JSON array rather than rejecting.
      if (resultCode != Activity.RESULT_OK || data == null) return p.resolve("[]")
      // Multi-selection arrives in clipData and a single pick in data; if both are absent the
      // result is "[]".
      val uris = data.clipData?.let { clip -> (0 until clip.itemCount).map { clip.getItemAt(it).uri } }
        ?: listOfNotNull(data.data)
      run(p) {
        val out = JSONArray()
        val done = mutableListOf<File>()
        // Copy each picked file into private storage; on any failure, drop everything copied so far.
        try { uris.forEach { u ->
        val key = UUID.randomUUID().toString(); val dest = file(key); done.add(dest)
        require(u.scheme == "content") { "请选择本机文件" }
        ctx.contentResolver.openInputStream(u)!!.use { i -> dest.outputStream().use { o -> i.copyTo(o) } }
        // The display name falls back to an empty string when the query returns no cursor or no
        // row.
        val name = ctx.contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
          ?.use { if (it.moveToFirst()) it.getString(0) else "" } ?: ""
        // Unrecognised image formats are re-encoded as JPEG.
        if (format(dest) == null) {
          // Replaces the copied bytes in place; if decoding fails, the whole batch is rolled back.
          val bitmap = BitmapFactory.decodeFile(dest.path) ?: error("请选择图片或 PDF 文件")
          try { dest.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it)) } }
          finally { bitmap.recycle() }
        }
        out.put(JSONObject().put("key", key).put("name", name))
        }; out.toString() } catch (e: Exception) { done.forEach { it.delete() }; throw e }
      }
    }
  }

  init { ctx.addActivityEventListener(listener) }
  override fun getName() = "RaldatiaLocalScores"

  /**
   * work's return value resolves the promise, and an Exception rejects it with code LOCAL_SCORE
   * and its message or a fallback text.
   */
  private fun run(p: Promise, work: () -> Any?) {
    io.execute {
      try { p.resolve(work()) } catch (e: Exception) { p.reject("LOCAL_SCORE", e.message ?: "本机文件操作失败", e) }
    }
  }

  // Deletes score files and cached pages that no metadata references and that are either listed in keys or older than a week.
  @ReactMethod fun sweep(keys: String, p: Promise) {
    run(p) {
      val active = JSONArray(keys).let { array -> (0 until array.length()).map { array.getString(it) } }.toSet()
      val files = root.listFiles() ?: emptyArray()
      // Keys are gathered from meta-library, a JSON array of songs, and each meta-job-* file, an
      // object with a songs array; malformed JSON rejects the sweep before anything is deleted.
      val refs = files.filter { it.name == "meta-library" || it.name.startsWith("meta-job-") }.flatMap { f ->
        val songs = if (f.name == "meta-library") JSONArray(f.readText()) else JSONObject(f.readText()).getJSONArray("songs")
        (0 until songs.length()).flatMap { i ->
          val files = songs.getJSONObject(i).getJSONArray("files")
          (0 until files.length()).map { files.getJSONObject(it).getString("key") }
        }
      }.toSet()
      // Seven days in milliseconds, 604,800,000 before now.
      val cut = System.currentTimeMillis() - 7L * 24 * 3600 * 1000
      files.filter { it.name.matches(Regex("[0-9a-f-]{36}")) && it.name !in refs && (it.name in active || it.lastModified() < cut) }.forEach { it.delete() }
      // Cached page names begin with the 36-character key followed by -page-width, so take(36)
      // recovers the key.
      cache.listFiles()?.filter { it.name.take(36) !in refs && (it.name.take(36) in active || it.lastModified() < cut) }?.forEach { it.delete() }
      null
    }
  }

  /**
   * Resolves directly on the calling thread, without the executor.
   */
  @ReactMethod fun uuid(p: Promise) { p.resolve(UUID.randomUUID().toString()) }

  @ReactMethod fun select(source: String, p: Promise) {
    val activity = ctx.currentActivity
    if (activity == null || picking != null) return p.reject("PICK", "请等待当前选择完成")
    // On Android 13 and later, photos use the system photo picker with its maximum selection
    // count. Otherwise photos use GET_CONTENT for images, and any other source uses OPEN_DOCUMENT
    // narrowed to images and PDFs.
    val intent = if (source == "photos" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*").putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, MediaStore.getPickImagesMaxLimit()) else Intent(if (source == "photos") Intent.ACTION_GET_CONTENT else Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE); type = if (source == "photos") "image/*" else "*/*"
      if (source != "photos") putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "application/pdf"))
      putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    }
    // picking is set before launching so the listener finds it, and it is cleared again if the
    // launch throws.
    picking = p; try { activity.startActivityForResult(intent, 4827) } catch (e: Exception) { picking = null; p.reject("PICK", e) }
  }

  // Detects the file type from its leading magic bytes.
  private fun format(f: File): String? {
    // ISO_8859_1 maps each byte to one char, so the prefix checks compare raw bytes.
    val h = ByteArray(12); f.inputStream().use { it.read(h) }; val s = String(h, Charsets.ISO_8859_1)
    return when {
      s.startsWith("%PDF-") -> "application/pdf"
      s.startsWith("\u00ff\u00d8\u00ff") -> "image/jpeg"
      s.startsWith("\u0089PNG") -> "image/png"
      s.startsWith("GIF8") -> "image/gif"
      s.startsWith("RIFF") && s.endsWith("WEBP") -> "image/webp"
      else -> null
    }
  }
  /**
   * Any exception inside, including one from body such as an out-of-range page, is rethrown as
   * IllegalArgumentException with the damaged-or-encrypted message.
   */
  private fun <T> pdf(f: File, body: (PdfRenderer) -> T) = try {
    ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
      PdfRenderer(fd).use(body)
    }
  } catch (e: Exception) { throw IllegalArgumentException("PDF 损坏或已加密，请选择可直接打开的版本", e) }
  /**
   * Decodes only the dimensions; zero or negative sizes mean the image could not be read.
   */
  private fun bounds(f: File) = BitmapFactory.Options().also { it.inJustDecodeBounds = true; BitmapFactory.decodeFile(f.path, it) }.also {
    if (it.outWidth <= 0 || it.outHeight <= 0) throw IllegalArgumentException("图片无法打开")
  }
  @ReactMethod fun inspect(key: String, p: Promise) {
    run(p) {
      val f = file(key); val type = format(f) ?: error("文件格式不支持")
      // An image counts as one page, and bounds is called only to confirm that it decodes.
      val pages = if (type == "application/pdf") pdf(f) { it.pageCount } else bounds(f).let { 1 }
      require(pages > 0) { "PDF 中没有可阅读的谱页" }; val d = MessageDigest.getInstance("SHA-256")
      f.inputStream().buffered().use { while (true) { val r = it.read(); if (r < 0) break; d.update(r.toByte()) } }
      // The hash is SHA-256 over every byte, rendered as 64 lowercase hex digits.
      JSONObject().put("type", type).put("size", f.length()).put("pages", pages).put("hash", d.digest().joinToString("") { "%02x".format(it) }).toString()
    }
  }
  private fun render(f: File, page: Int, width: Int): Bitmap {
    if (format(f) == "application/pdf") return pdf(f) { doc -> doc.openPage(page).use { p ->
      val s = minOf(width.toDouble() / p.width, 4096.0 / p.height)
      val bitmap = Bitmap.createBitmap(max(1, (p.width * s).roundToInt()), max(1, (p.height * s).roundToInt()), Bitmap.Config.ARGB_8888)
      // The bitmap is filled with white first, so any transparent areas of the page show as white.
      bitmap.eraseColor(Color.WHITE); p.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); bitmap
    } }
    // Downsample until the image fits within twice the requested width and 4096 px height.
    val info = bounds(f); var sample = 1
    // For a 4000x3000 image at width 1200, 4000 exceeds 2400, so sample becomes 2, and 2000x1500
    // fits.
    while (info.outWidth / sample > width * 2 || info.outHeight / sample > 4096) sample *= 2
    val raw = BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: error("图片无法打开")
    // Missing or unreadable EXIF counts as normal orientation.
    val o = runCatching { ExifInterface(f.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    val m = Matrix()
    // Transpose and transverse are a rotation followed by the mirror below.
    when (o) {
      ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.setScale(-1f,1f); ExifInterface.ORIENTATION_ROTATE_180 -> m.setRotate(180f); ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.setScale(1f,-1f)
      ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_ROTATE_90 -> m.setRotate(90f); ExifInterface.ORIENTATION_TRANSVERSE, ExifInterface.ORIENTATION_ROTATE_270 -> m.setRotate(-90f)
    }
    if (o == ExifInterface.ORIENTATION_TRANSPOSE || o == ExifInterface.ORIENTATION_TRANSVERSE) m.postScale(-1f,1f)
    // raw is recycled only when createBitmap returned a different bitmap, so the returned one
    // stays usable.
    return Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true).also { if (it != raw) raw.recycle() }
  }
  @ReactMethod fun picture(key: String, page: Int, pixels: Int, p: Promise) {
    run(p) {
      // Width is clamped to 64–2400, and the cache name includes it, so each width gets its own
      // file.
      val f = file(key); val width = pixels.coerceIn(64, 2400); val out = File(cache, "$key-$page-$width.jpg")
      // A failed write deletes the partial JPEG so it is never served as cached; the bitmap is
      // recycled either way.
      if (!out.isFile) { val bitmap = render(f, page, width); try { out.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it)) } } catch (e: Exception) { out.delete(); throw e } finally { bitmap.recycle() } }
      // Reports the dimensions read back from the cached file itself.
      bounds(out).let { JSONObject().put("uri", Uri.fromFile(out).toString()).put("width", it.outWidth).put("height", it.outHeight).toString() }
    }
  }
  @ReactMethod fun read(key: String, offset: Double, count: Int, p: Promise) {
    // count must be 1–524288; offset arrives as a Double from JavaScript; readFully rejects if
    // fewer than count bytes remain.
    run(p) { require(count in 1..524288); val b = ByteArray(count); RandomAccessFile(file(key), "r").use { it.seek(offset.toLong()); it.readFully(b) }; Base64.encodeToString(b, Base64.NO_WRAP) }
  }
  @ReactMethod fun write(key: String, offset: Double, data: String, p: Promise) {
    // Mode rw creates the file if absent, and the write is synced to disk before the promise
    // resolves.
    run(p) { RandomAccessFile(file(key), "rw").use { it.seek(offset.toLong()); it.write(Base64.decode(data, Base64.DEFAULT)); it.fd.sync() }; null }
  }
  /**
   * Deletes the score and every cached page for the key, but leaves metadata files untouched.
   */
  @ReactMethod fun remove(key: String, p: Promise) { run(p) { file(key).delete(); cache.listFiles()?.filter { it.name.startsWith("$key-") }?.forEach { it.delete() }; null } }

  /**
   * A missing file reads as an empty string, the same value casMeta treats as absent.
   */
  @ReactMethod fun getMeta(key: String, p: Promise) { run(p) { meta(key).let { if (it.exists()) it.readText() else "" } } }
  // Compare-and-set: replaces the metadata only if its current content equals before; writes atomically via rename.
  @ReactMethod fun casMeta(key: String, before: String, after: String, p: Promise) {
    // Returns false without writing when the stored text differs from before; before "" matches a
    // missing file.
    run(p) { val f = meta(key); val current = if (f.exists()) f.readText() else ""; if (current != before) false else {
      // An empty after deletes the entry; otherwise the text is synced to a temp file and renamed
      // over the target.
      if (after.isEmpty()) f.delete() else { val t = File(root, "pending-meta"); t.outputStream().use { it.write(after.toByteArray()); it.fd.sync() }; Os.rename(t.path, f.path) }
      true
    } }
  }

  /**
   * shutdown lets queued jobs finish but accepts no new ones, and the listener is removed so no
   * further picker results reach it.
   */
  override fun invalidate() { ctx.removeActivityEventListener(listener); io.shutdown(); super.invalidate() }
}
