package com.raldatia.app

/**
 * Private to this file, so nothing outside it can build or read one.
 */
private data class UpdateSpec(
  val id: String,
  val url: String,
  val version: Long,
  val name: String,
  val size: Long,
  val hash: String,
)
