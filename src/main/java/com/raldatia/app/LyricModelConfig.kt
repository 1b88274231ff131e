/*
 * Pins the lyric model. ASSET_PATH names the asset folder that LyricFollowModule reads from. SPEC
 * gives a directory name and four file names, each paired with an expected byte count and hash,
 * for LyricModelStore.
 */
package com.raldatia.app

/** Model contract; update every size and hash together with the model files. */
object LyricModelConfig {
  /**
   * LyricFollowModule opens each model asset as this path, a slash, and the requested name.
   */
  const val ASSET_PATH = "lyrics/zh-kws-3.3m-epoch12-ort-v1"
  val SPEC =
      LyricModelSpec(
          "lyric-models/zh-kws-3.3m-epoch12-ort-v1",
          mapOf(
              "joiner.int8.ort" to
                  LyricModelFile(
                      56,
                      "b113b009d3ef7102283c2e466515d40cd1687e20d77a4158af5eded6641d1514",
                  ),
              "encoder.int8.ort" to
                  LyricModelFile(
                      57,
                      "7655eef125ad3f2552454c3a34bc628727767ea3251c6cd47eb1c5925eb442ed",
                  ),
              "tokens.txt" to
                  LyricModelFile(
                      28,
                      "a9bf84c2d46b1c8f9f37573451f73dde67c4af35c7b8c8dfbd6539feab3382d5",
                  ),
              "decoder.int8.ort" to
                  LyricModelFile(
                      57,
                      "cdd3b383e344b869f94aa7fd70ae80a06f1c943c3ec5ff40258bfc1933d75039",
                  ),
          ),
      )
}
