/*
 * Lets React Native JavaScript download an Android update package described by a metadata map,
 * check it, and hand it to the system installer. download turns the map into an UpdateSpec. On a
 * single background worker it then streams the package to a partial file, verifies size, SHA-256,
 * package name, version and signers, and renames it into the cache, sending
 * "RaldatiaUpdateProgress" events as it goes. install verifies the cached file again, then launch
 * opens the installer, or the install-permission settings page, keeping the spec in pendingInstall
 * so onHostResume can retry. The volatile fields active, pendingInstall and permittedInstallId are
 * shared by the bridge, worker and UI threads; cancel and invalidate clear them.
 */
package com.raldatia.app

import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * Carries a code and a user-facing message that reject passes to JavaScript unchanged; any other
 * exception becomes a generic E_UPDATE rejection.
 */
private class UpdateFailure(val code: String, override val message: String) : Exception(message)

/**
 * Built only by spec() after validation; file() names the cache file from version and hash, and
 * verify() checks the package against size, hash, version and name.
 */
private data class UpdateSpec(
  val id: String,
  val url: String,
  val version: Long,
  val name: String,
  val size: Long,
  val hash: String,
)

/** A running download: spec identifies the update, cancelled/connection let cancel() abort it. */
private class DownloadJob(val spec: UpdateSpec) {
  /**
   * Written by cancel or invalidate on another thread and polled by check() on the worker, so it
   * must be volatile.
   */
  @Volatile var cancelled = false
  /**
   * Set by the worker right after opening so that cancel can disconnect it and unblock a pending
   * read.
   */
  @Volatile var connection: HttpURLConnection? = null
}

class AppUpdateModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context), LifecycleEventListener {
  /**
   * A single thread runs downloads and install checks in submission order, so two tasks never
   * touch the update directory at the same time.
   */
  private val worker = Executors.newSingleThreadExecutor()
  /**
   * mkdirs runs on every access, so the directory is recreated if the cache was cleared between
   * calls.
   */
  private val directory: File
    get() = File(context.cacheDir, "updates").apply { mkdirs() }
  /**
   * Set and cleared under synchronized(this), so at most one non-cancelled job is stored here at a
   * time.
   */
  @Volatile private var active: DownloadJob? = null
  @Volatile private var pendingInstall: UpdateSpec? = null
  /**
   * launch refuses to open anything unless this still equals the spec id, so cancel(id) can stop
   * an install that is already queued.
   */
  @Volatile private var permittedInstallId: String? = null

  init {
    // onHostResume depends on this registration to continue a pending install; invalidate removes
    // it.
    context.addLifecycleEventListener(this)
  }

  override fun getName() = "RaldatiaAppUpdate"

  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Double) = Unit

  /**
   * Its Nothing return type allows use after ?: and marks the code after a call as unreachable.
   */
  private fun fail(code: String, message: String): Nothing = throw UpdateFailure(code, message)

  /**
   * Bridge numbers arrive as doubles and must be finite and whole: 160.0 gives 160, while 160.5 or
   * NaN fails with E_METADATA.
   */
  private fun number(map: ReadableMap, key: String): Long {
    val value = map.getDouble(key)
    if (!value.isFinite() || value != value.toLong().toDouble()) fail("E_METADATA", "版本信息无效，请重新检查更新")
    return value.toLong()
  }

  /**
   * Any parse error, such as a missing key or a malformed URI, becomes E_METADATA.
   */
  private fun spec(map: ReadableMap): UpdateSpec {
    val value = try {
      val id = map.getString("id").orEmpty()
      val url = map.getString("downloadUrl").orEmpty()
      val uri = URI(url)
      // Scheme, host and port must equal those of UpdateConfig.ORIGIN, so the same host on another
      // port is rejected.
      val origin = URI(UpdateConfig.ORIGIN)
      // Only plain https links to an .apk under /downloads/ on the update host are accepted
      if (uri.scheme != "https" || uri.scheme != origin.scheme || uri.host != origin.host || uri.port != origin.port || uri.userInfo != null || uri.rawQuery != null || uri.rawFragment != null || !Regex("/downloads/[a-zA-Z0-9._-]+\\.apk").matches(uri.rawPath.orEmpty())) {
        fail("E_URL", "更新地址无效，请重新检查更新")
      }
      val name = map.getString("versionName").orEmpty()
      UpdateSpec(id, url, number(map, "versionCode"), name, number(map, "sizeBytes"), map.getString("sha256").orEmpty())
    } catch (error: UpdateFailure) {
      // This catch comes first so that E_URL is not replaced by E_METADATA in the catch below.
      throw error
    } catch (_: Exception) {
      fail("E_METADATA", "版本信息无效，请重新检查更新")
    }
    // Full-match rules: id is 1 to 80 letters, digits or hyphens; versionCode is between 1 and
    // Int.MAX_VALUE; size is between 1 and the fixed limit; the hash is 64 lowercase hex
    // characters; the name is like 2.4.1, so 2.4.1-beta fails.
    if (!Regex("[a-zA-Z0-9-]{1,80}").matches(value.id) || value.version !in 1..Int.MAX_VALUE.toLong() || value.size !in 1..209715200L || !Regex("[a-f0-9]{64}").matches(value.hash) || !Regex("[0-9]+\\.[0-9]+\\.[0-9]+").matches(value.name)) {
      fail("E_METADATA", "版本信息无效，请重新检查更新")
    }
    // Codes up to 159 are refused before any download; verify also requires the package to be
    // newer than the installed app.
    if (value.version <= 159L) fail("E_VERSION", "该安装包不是更新版本，请重新检查更新")
    return value
  }

  /**
   * The hash is part of the name, so a spec with a different hash never reuses an old file.
   */
  private fun file(spec: UpdateSpec) = File(directory, "update-${spec.version}-${spec.hash}.apk")

  /**
   * Reads 64 KiB chunks so a large package is never held in memory.
   */
  private fun digest(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(65536)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    // Each byte gives two hex digits, with negative bytes shown unsigned (-1 becomes "ff"), so the
    // result is 64 lowercase characters, as in spec.hash.
    return digest.digest().joinToString("") { value -> "%02x".format(value) }
  }

  /**
   * From API 28, longVersionCode is used; older devices only expose the int versionCode.
   */
  private fun version(info: PackageInfo) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    info.longVersionCode
  } else {
    @Suppress("DEPRECATION")
    info.versionCode.toLong()
  }

  /**
   * Hashes each signer certificate to hex so the two sets compare by value; with no signing data
   * the set is empty, which verify rejects.
   */
  private fun signers(info: PackageInfo): Set<String> {
    val value: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      info.signingInfo?.apkContentsSigners
    } else {
      @Suppress("DEPRECATION")
      info.signatures
    }
    return value?.map { signer ->
      val hash = MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())
      hash.joinToString("") { part -> "%02x".format(part) }
    }?.toSet() ?: emptySet()
  }

  /**
   * Runs the cheap size check first, then the full hash, then package parsing. Example: installed
   * 160 with spec 161 passes; spec 160 fails with E_VERSION.
   */
  private fun verify(apk: File, spec: UpdateSpec) {
    if (!apk.isFile || apk.length() != spec.size) fail("E_SIZE", "安装包不完整，请重新下载")
    if (digest(apk) != spec.hash) fail("E_HASH", "安装包校验失败，请重新下载")
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    // A null result, meaning the archive could not be parsed, becomes E_PACKAGE.
    val downloaded = context.packageManager.getPackageArchiveInfo(apk.path, flags) ?: fail("E_PACKAGE", "安装包无法读取，请重新下载")
    val current = context.packageManager.getPackageInfo(context.packageName, flags)
    if (downloaded.packageName != context.packageName || version(downloaded) != spec.version || downloaded.versionName != spec.name || version(downloaded) <= version(current)) fail("E_VERSION", "安装包版本不匹配，请重新检查更新")
    val downloadedSigners = signers(downloaded)
    // The isEmpty test stops two empty signer sets from counting as a match.
    if (downloadedSigners.isEmpty() || downloadedSigners != signers(current)) fail("E_SIGNATURE", "安装包签名不匹配，无法更新")
  }

  /**
   * Returns early when no React instance is active, so the worker may call it during teardown;
   * bytes and total are sent as doubles.
   */
  private fun event(spec: UpdateSpec, phase: String, bytes: Long = 0) {
    if (!context.hasActiveReactInstance()) return
    val map = Arguments.createMap().apply {
      putString("id", spec.id)
      putString("phase", phase)
      putDouble("bytes", bytes.toDouble())
      putDouble("total", spec.size.toDouble())
    }
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("RaldatiaUpdateProgress", map)
  }

  /**
   * Unexpected exceptions keep their own message out of JavaScript and report the given default
   * instead.
   */
  private fun reject(promise: Promise, error: Exception, default: String) {
    if (error is UpdateFailure) promise.reject(error.code, error.message) else promise.reject("E_UPDATE", default)
  }

  private fun check(job: DownloadJob) {
    // Interruption comes from shutdownNow in invalidate; cancel sets the flag.
    if (job.cancelled || Thread.currentThread().isInterrupted) fail("E_CANCELLED", "下载已取消")
  }

  @ReactMethod
  fun download(map: ReadableMap, promise: Promise) {
    val spec = try {
      spec(map)
    } catch (error: Exception) {
      reject(promise, error, "版本信息无效")
      return
    }
    val job = DownloadJob(spec)
    synchronized(this) {
      // A cancelled job still stored in active does not block a new one, which queues behind it on
      // the worker.
      if (active != null && active?.cancelled == false) {
        promise.reject("E_BUSY", "已有更新正在下载")
        return
      }
      active = job
    }
    worker.execute {
      var downloaded = false
      var issue: Exception? = null
      val target = file(spec)
      val partial = File(directory, "${target.name}.partial.apk")
      try {
        check(job)
        // Deletes everything except the target, including old partial files and earlier versions.
        directory.listFiles()?.filter { file -> file != target }?.forEach { file -> file.delete() }
        // A cached file that still verifies is reused without any network call; one that fails is
        // deleted and downloaded again.
        if (target.exists()) try { verify(target, spec); downloaded = true } catch (_: Exception) { target.delete() }
        if (!downloaded) {
          val connection = (URI(spec.url).toURL().openConnection() as HttpURLConnection).also { job.connection = it }
          check(job)
          // With redirects off, a 3xx reply fails as E_HTTP, so bytes come only from the validated
          // URL.
          connection.instanceFollowRedirects = false
          connection.connectTimeout = 15000
          connection.readTimeout = 15000
          // Identity encoding makes Content-Length equal the file size; a missing header (-1)
          // leaves only the streaming size check.
          connection.setRequestProperty("Accept-Encoding", "identity")
          if (connection.responseCode != HttpURLConnection.HTTP_OK) fail("E_HTTP", "下载失败，请检查网络后重试")
          if (connection.contentLengthLong >= 0L && connection.contentLengthLong != spec.size) fail("E_SIZE", "安装包大小不匹配，请重新检查更新")
          var total = 0L
          var lastEvent = 0L
          connection.inputStream.use { input ->
            partial.outputStream().use { output ->
              val buffer = ByteArray(65536)
              while (true) {
                check(job)
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // Stops as soon as the server sends more bytes than declared.
                if (total > spec.size) fail("E_SIZE", "安装包大小不匹配，请重新检查更新")
                output.write(buffer, 0, read)
                val now = SystemClock.elapsedRealtime()
                // At most one progress event per 200 ms; lastEvent starts at 0, so the first chunk
                // always sends one.
                if (now - lastEvent >= 200) { lastEvent = now; event(spec, "downloading", total) }
              }
            }
          }
          check(job)
          event(spec, "verifying", total)
          // Verifying the partial file means the target name only ever holds a package that passed
          // verify.
          verify(partial, spec)
          check(job)
          if (!partial.renameTo(target)) fail("E_STORAGE", "安装包保存失败，请检查存储空间")
        }
        check(job)
        event(spec, "ready", spec.size)
      } catch (error: Exception) {
        partial.delete()
        // A disconnect caused by cancel surfaces as an I/O error, so it is reported as
        // E_CANCELLED.
        issue = if (job.cancelled) UpdateFailure("E_CANCELLED", "下载已取消") else error
      } finally {
        job.connection?.disconnect()
        // Cleared only if still this job, so a newer job's slot is kept.
        synchronized(this) { if (active == job) active = null }
      }
      // Settled after the finally block, so active is already free when JavaScript hears back and
      // may start again.
      if (issue == null) promise.resolve(true) else reject(promise, issue, "下载失败，请检查网络或存储空间后重试")
    }
  }

  @ReactMethod
  fun cancel(id: String) {
    // Only a matching id stops the download, so a cancel for another update leaves it running.
    if (active?.spec?.id == id) {
      active?.cancelled = true
      active?.connection?.disconnect()
    }
    if (pendingInstall?.id == id) pendingInstall = null
    if (permittedInstallId == id) permittedInstallId = null
  }

  private fun installFailure(spec: UpdateSpec, promise: Promise?, code: String, message: String) {
    // On the resume path there is no promise, so the failure becomes a "background" or
    // "install-error" event.
    if (promise != null) promise.reject(code, message) else event(spec, if (code == "E_BACKGROUND") "background" else "install-error")
  }

  /**
   * The checks are repeated on the UI thread, because a cancel or a move to the background can
   * happen before the posted block runs.
   */
  private fun launch(spec: UpdateSpec, promise: Promise?) {
    if (permittedInstallId != spec.id) {
      promise?.reject("E_CANCELLED", "安装已取消")
      return
    }
    val activity = context.currentActivity
    if (activity == null || activity.isFinishing || context.lifecycleState != LifecycleState.RESUMED) {
      installFailure(spec, promise, "E_BACKGROUND", "下载完成，回到应用后点击安装更新")
      return
    }
    activity.runOnUiThread {
      if (permittedInstallId != spec.id) {
        promise?.reject("E_CANCELLED", "安装已取消")
        return@runOnUiThread
      }
      if (context.currentActivity != activity || activity.isFinishing || context.lifecycleState != LifecycleState.RESUMED) {
        installFailure(spec, promise, "E_BACKGROUND", "下载完成，回到应用后点击安装更新")
        return@runOnUiThread
      }
      try {
        // From API 26, without install permission it opens the settings page and stores
        // pendingInstall for onHostResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
          pendingInstall = spec
          activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
          event(spec, "permission")
          promise?.resolve("permission")
        } else {
          val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file(spec))
          val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          // The read grant flag and the clip data let the installer open the content URI.
          intent.clipData = ClipData.newRawUri("update", uri)
          activity.startActivity(intent)
          event(spec, "installer")
          promise?.resolve("installer")
        }
      } catch (_: Exception) {
        // Cleared so that a failed launch is not retried on the next resume.
        pendingInstall = null
        installFailure(spec, promise, "E_INSTALL", "无法打开系统安装页面，请重试")
      }
    }
  }

  @ReactMethod
  fun install(map: ReadableMap, promise: Promise) {
    val spec = try {
      spec(map)
    } catch (error: Exception) {
      reject(promise, error, "版本信息无效")
      return
    }
    // Set before verification, so a cancel(id) arriving meanwhile makes launch reject.
    permittedInstallId = spec.id
    worker.execute {
      try {
        // Checks the cached file again because it may have changed since the download.
        verify(file(spec), spec)
        launch(spec, promise)
      } catch (error: Exception) {
        reject(promise, error, "安装包校验失败，请重新下载")
      }
    }
  }

  override fun onHostResume() {
    // Consumed once; if permission is still missing it sends "permission" and does not retry until
    // install is called again.
    val spec = pendingInstall ?: return
    pendingInstall = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
      event(spec, "permission")
      return
    }
    event(spec, "opening")
    worker.execute {
      try {
        verify(file(spec), spec)
        launch(spec, null)
      } catch (_: Exception) {
        // Failures here go out as an "invalid" event because no promise exists.
        event(spec, "invalid")
      }
    }
  }

  override fun onHostPause() = Unit
  override fun onHostDestroy() = Unit

  override fun invalidate() {
    // Marks the download cancelled; shutdownNow then interrupts the worker so its next check()
    // fails.
    active?.let { job -> job.cancelled = true; job.connection?.disconnect() }
    pendingInstall = null
    permittedInstallId = null
    context.removeLifecycleEventListener(this)
    worker.shutdownNow()
    super.invalidate()
  }
}
