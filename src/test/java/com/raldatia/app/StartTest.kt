package com.raldatia.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun mainApplicationRegistersTheAppsModules() {
    val side = JsSide()
    assertEquals(
        setOf("RaldatiaAppUpdate", "RaldatiaAppVersion", "RaldatiaLocalScores", "RaldatiaLyricFollow", "RaldatiaScorePlayback"),
        side.modules.keys)
  }
}
