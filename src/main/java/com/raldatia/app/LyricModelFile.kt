package com.raldatia.app

/**
 * Expected byte count and hash of one model file, keyed by name in LyricModelSpec.
 */
data class LyricModelFile(val bytes: Long, val hash: String)
