/*
 * Checks the first screen's empty labels, and that StudioAudio.render outputs as many frames as
 * the longer of its two sources.
 */
package com.zenbelor.karaokejanny

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun screenShowsTheStartingState() {
        rule.onNodeWithText("Proyecto: Proyecto sin guardar").assertExists()
        rule.onNodeWithText("Instrumental: Ninguna pista cargada").assertExists()
        rule.onNodeWithText("Voz: Ninguna voz grabada").assertExists()
    }

    @Test
    fun renderIsAsLongAsTheLongerSource() {
        val dir = rule.activity.cacheDir
        val music = File(dir, "m.wav"); val voice = File(dir, "v.wav"); val out = File(dir, "out.wav")
        tone(music, 0.5); tone(voice, 0.25, 660.0)
        StudioAudio(music, voice).use { it.render(out, StudioPlan(VoiceTrackState())) { false } }
        // 0.5 s of music at 44 100 frames a second is 22 050 frames; the 0.25 s voice does not
        // shorten it.
        assertEquals(22_050L, PcmEditor.frames(out))
    }
}
