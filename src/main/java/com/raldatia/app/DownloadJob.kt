package com.raldatia.app

import java.net.HttpURLConnection

/** A running download: spec identifies the update, cancelled/connection let cancel() abort it. */
internal class DownloadJob(val spec: UpdateSpec) {
  /**
   * Volatile so a cancel from another thread is seen by the downloading thread.
   */
  @Volatile var cancelled = false
  @Volatile var connection: HttpURLConnection? = null
}
