/*
 * Drives recording and playback through the screen's buttons. A microphone source feeds a 330 Hz
 * tone, and Grabar then Detener make a take that becomes the voice; the test checks its file,
 * length, level and pitch. The playback tests slow audio output with a short sleep per block, then
 * check pausing, seeking through the progress bar, and voice-only playback that ends with the
 * voice.
 */
package com.zenbelor.karaokejanny

import android.Manifest
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions.SetProgress
import androidx.compose.ui.semantics.SemanticsProperties.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyIsDefined
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The model is looked up again on every read, and so is the state in s.
     */
    private val model get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]
    private val s get() = model.state.value
    /**
     * Scrolls to the labelled node before clicking it.
     */
    private fun click(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()

    @Test
    fun takeOfAToneBecomesTheVoice() {
        model.importTrack(tone(File(app.cacheDir, "m.wav"), 3.0))
        var n = 0L // the microphone hears 330 Hz at level 0.5, as a 44.1 kHz stereo source
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, o: Int, size: Int, b: Boolean): Int {
                // n++ / 2 gives both samples of each pair the same phase, so a stereo frame holds
                // one value in both channels; 16 383 is half of full scale.
                repeat(size) { a[o + it] = (sin(2 * PI * 330 * (n++ / 2) / 44_100) * 16_383).toInt().toShort() }; return size
            }
        })
        // The record permission is granted before Grabar is pressed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("Grabar")
        until { s.isRecording }
        // Two seconds of main-looper time give a take of about 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        click("Detener")
        until { s.message?.startsWith("Estudio listo") == true && !s.isStudioPreparing }
        val take = File(s.voice.path!!)
        assertEquals(File(app.filesDir, "Tomas"), take.parentFile)
        // Even indices are the left channel, and frames × 1000 / 44 100 gives the length in ms.
        val pcm = samples(take).filterIndexed { i, _ -> i % 2 == 0 }.toShortArray(); val ms = pcm.size * 1000L / 44_100
        assertEquals(2000.0, ms.toDouble(), 50.0)
        // A sine of amplitude 16 383 has an rms of about 11 585.
        assertEquals(16_383 / Math.sqrt(2.0), rms(pcm), 300.0)
        // 330 Hz crosses zero 660 times a second
        assertEquals(660.0 * pcm.size / 44_100, (1 until pcm.size).count { (pcm[it - 1] < 0) != (pcm[it] < 0) }.toDouble(), 3.0)
        assertEquals(listOf(VoiceClip(1, "Voz completa", take.path, ms)), s.voiceClips)
        // The studio stays as long as the longer 3 s track.
        assertEquals(ms, s.voice.durationMs); assertEquals(3000L, s.studioDurationMs)
        rule.onNodeWithText("Voz: ${take.name} (0:02)").assertExists()
    }

    @Test
    fun mixPlaysPausesAndSeeks() {
        model.importTrack(tone(File(app.cacheDir, "m.wav"), 20.0))
        // The stand-in output plays as fast as it is fed: hold each block for about its length.
        ShadowAudioTrack.addAudioDataListener { _, _, _ -> Thread.sleep(10) }
        click("Reproducir mezcla")
        // Waiting until the position passes 300 ms shows that it is moving.
        until { s.isMixPlaying && s.studioPositionMs > 300 }
        assertEquals(20_000L, s.studioDurationMs)
        click("Pausa")
        until { !s.isMixPlaying }
        // Each sleep followed by idling lets any late position update land; the position must not
        // move while paused.
        Thread.sleep(300); until { true }
        val paused = s.studioPositionMs
        Thread.sleep(300); until { true }
        assertEquals(paused, s.studioPositionMs)
        assertTrue(paused < 10_000)
        // SetProgress on the first progress bar seeks to 12 000 ms.
        rule.onAllNodes(keyIsDefined(ProgressBarRangeInfo))[0].performSemanticsAction(SetProgress) { it(12_000f) }
        until { s.studioPositionMs == 12_000L }
        rule.onNodeWithText("0:12 / 0:20").assertExists()
        click("Reproducir mezcla")
        until { s.studioPositionMs != 12_000L }
        // After resuming, the position moves forward from 12 s within the next second.
        assertTrue(s.isMixPlaying && s.studioPositionMs in 12_001..13_000)
    }

    @Test
    fun voiceOnlyEndsWithTheShorterVoiceAndPlaysAgainFromTheStart() {
        model.importTrack(tone(File(app.cacheDir, "m.wav"), 2.0))
        val voice = tone(File(app.cacheDir, "v.wav"), 1.0).path
        model.set { it.copy(voice = it.voice.copy(path = voice, durationMs = 1000)) }
        ShadowAudioTrack.addAudioDataListener { _, _, _ -> Thread.sleep(10) }
        click("Solo voz"); click("Reproducir mezcla")
        // In voice-only mode the 1 s voice ends playback on its own, and the studio length becomes
        // its 1000 ms.
        until { !s.isMixPlaying && s.studioPositionMs >= 1000 }
        assertEquals(1000L, s.studioDurationMs)
        click("Reproducir mezcla")
        // Pressing play again starts back near the beginning.
        until { s.isMixPlaying && s.studioPositionMs < 500 }
    }
}
