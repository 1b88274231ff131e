package com.raldatia.app

/**
 * A model's directory plus each file name mapped to its expected size and hash.
 */
data class LyricModelSpec(val directory: String, val files: Map<String, LyricModelFile>)
