package com.raldatia.app

/** Model contract; update every size and hash together with the model files. */
object LyricModelConfig {
  /**
   * Asset folder that bundled model files are opened from, using the file names in SPEC.
   */
  const val ASSET_PATH = "lyrics/zh-kws-3.3m-epoch12-ort-v1"
  /**
   * Each entry gives a file's exact byte count and hex digest. Names must match the files under
   * ASSET_PATH, because assets are opened by these names.
   */
  val SPEC =
      LyricModelSpec(
          "lyric-models/zh-kws-3.3m-epoch12-ort-v1",
          mapOf(
              "joiner.int8.ort" to
                  LyricModelFile(
                      67_984,
                      "49df078bc78cd747cb85d5addfcd25ecda2abaf7b3b1f073941e114dc621da34",
                  ),
              "encoder.int8.ort" to
                  LyricModelFile(
                      5_101_120,
                      "8f578511ab66b88aeffd8245da95797032e52192a4d5a697c15f20a2477da801",
                  ),
              "tokens.txt" to
                  LyricModelFile(
                      1_627,
                      "72316508d9119696145abc6f1f8cdc46287535c34e5ce7e595f845cb1499cf2e",
                  ),
              "decoder.int8.ort" to
                  LyricModelFile(
                      187_920,
                      "fc24afa580fb86803d6243bee544909bdb83f7370bb4e052ce5c684912870a04",
                  ),
          ),
      )
}
