/*
 * Checks for and installs a set of files listed by LyricModelSpec, each with an expected byte
 * count and SHA-256 hash, inside a subdirectory of the given base directory. ready reports whether
 * the installed copy already matches the spec. install copies each file from the caller's stream
 * into a staging directory, then renames that directory over the final one.
 */
package com.raldatia.app

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest

internal class LyricModelStore(
  private val files: File,
  private val spec: LyricModelSpec,
) {
  private val root get() = File(files, spec.directory)

  /**
   * Returns the root directory only if every listed file exists with the expected length and hex
   * digest, otherwise null; with an empty file list it returns the root without checking that it
   * exists.
   */
  fun ready(): File? {
    return root.takeIf { spec.files.all { (name, file) ->
      File(it, name).run { isFile && length() == file.bytes && digest(this) == file.hash }
    } }
  }

  // Stages every file in a sibling ".installing" directory, checks its size and SHA-256, then swaps it into place.
  @Synchronized fun install(open: (String) -> InputStream, active: () -> Unit = {}): File {
    // active is called before the early exit, before each file, before each chunk and before the
    // swap, so an exception thrown from it stops the work; from the first file onward the staging
    // directory is then removed.
    active()
    ready()?.let { return it }
    val target = root
    // Clears any staging directory left by an earlier failed run before recreating it.
    val next = File(target.parentFile, "${target.name}.installing").also { it.deleteRecursively(); check(it.mkdirs() || it.isDirectory) }
    runCatching {
      spec.files.forEach { (fileName, file) ->
        active()
        // Limits names to a plain set of characters with no path separators, so output stays
        // inside the staging directory.
        require(Regex("[A-Za-z0-9._-]+").matches(fileName))
        val output = File(next, fileName)
        open(fileName).use { input ->
          FileOutputStream(output).use { sink ->
            val chunk = ByteArray(1 shl 16); var copied = 0L
            while (true) {
              active(); val count = input.read(chunk); if (count < 0) break
              copied += count
              // Fails as soon as the stream yields more than the expected size, before the extra
              // chunk is written.
              check(copied <= file.bytes)
              sink.write(chunk, 0, count)
            }
            // Flushes the data to disk before the file is hashed and the directory is renamed.
            sink.fd.sync()
          }
        }
        check(output.length() == file.bytes && digest(output) == file.hash) { "Bundled lyric model integrity failed" }
      }
      active()
      // The old install is deleted before the rename; if the rename fails, onFailure removes the
      // staging copy and the error is rethrown.
      target.deleteRecursively(); check(next.renameTo(target))
    }.onFailure { next.deleteRecursively() }.getOrThrow()
    return target
  }

  private fun digest(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Reads in 64 KiB chunks until read returns -1.
    file.inputStream().use { input -> val chunk = ByteArray(1 shl 16); while (true) input.read(chunk).takeIf { it >= 0 }?.let { digest.update(chunk, 0, it) } ?: break }
    // Two lowercase hex characters per byte, so a SHA-256 digest gives 64 characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
  }
}
