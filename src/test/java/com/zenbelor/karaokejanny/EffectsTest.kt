/*
 * Renders the studio mix before and after a voice change and measures the difference sample by
 * sample, so only the change itself shows up. studio() sets up a 3 s track and a 1 s take of a 660
 * Hz microphone tone. render() writes the current state through buildStudioPcm and renderMaster
 * and reads the samples back. diff() takes the rms of wet minus dry over a time window. The tests
 * cover a gain on the whole voice, a gain saved as a region, and a phrase repeat, including its
 * refusal near the 30-minute mark.
 */
package com.zenbelor.karaokejanny

import android.os.Looper
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord


@RunWith(RobolectricTestRunner::class)
class EffectsTest {
    /** rms of the 0.1 voice tone the microphone gives, as 16-bit samples. */
    private val voiceRms = 0.1 * 32767 / sqrt(2.0)
    /**
     * This is the extra amplitude a 12 dB gain adds on top of the dry voice. 10^(12/20) is about
     * 3.98, so boost is about 2.98, and wet minus dry should carry about 2.98 × voiceRms, roughly
     * 6 900.
     */
    private val boost = 10.0.pow(12 / 20.0) - 1

    /**
     * Set by studio() and closed after each test, so every test must call studio() first or
     * close() throws on the uninitialised property.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After fun close() { scenario.close() }

    /** A 3 s track and a 1 s take of a 660 Hz tone recorded over it. */
    private fun studio(): MainViewModel {
        var n = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                // n carries on across calls, so successive reads continue one unbroken sine at 10%
                // of full scale instead of restarting its phase.
                repeat(size) { a[off + it] = (sin(2 * PI * 660 * n++ / 44_100) * 0.1 * 32767).toInt().toShort() }
                return size
            }
        })
        scenario = launch(); val m = scenario.model
        m.importTrack(tone(File(app.cacheDir, "pista.wav"), 3.0, level = 0.2))
        m.startRecording(); until { m.state.value.isRecording }
        // Recording must already be running when the looper clock is advanced; this second of
        // main-looper time is what makes the take about 1 s long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Waiting until the voice has finished loading keeps render() from mixing a state that
        // lacks the take.
        m.stopRecording(); until { !m.state.value.isVoiceLoading }
        return m
    }

    private fun MainViewModel.render(s: KaraokeUiState = state.value): ShortArray {
        val out = File(app.cacheDir, "mezcla.wav")
        // Every call overwrites the same mezcla.wav; the samples are read back before the next
        // render, so earlier arrays keep their values.
        runBlocking { renderMaster(buildStudioPcm(s, this@render), out, s) }
        return samples(out)
    }

    /** rms of a minus b between two times in ms. */
    private fun diff(a: ShortArray, b: ShortArray, fromMs: Int, toMs: Int) =
        rms(ShortArray(a.size) { (a[it] - b[it]).toShort() }, fromMs * 882 / 10, toMs * 882 / 10)

    @Test
    fun voiceEffectChangesTheRenderedMix() {
        val m = studio()
        val dry = m.render()
        m.updateEffects { it.copy(gainDb = 12f) }
        assertEquals(12f, m.state.value.voice.gainDb)
        val wet = m.render()
        assertEquals(dry.size, wet.size)
        // Inside the take, the difference equals the boost times the voice rms, within 5%.
        assertEquals(boost * voiceRms, diff(wet, dry, 0, 1000), boost * voiceRms * 0.05)
        // From 1100 ms on there is no voice, so the gain must leave the mix unchanged except for
        // rounding of at most 2.
        assertEquals(0.0, diff(wet, dry, 1100, 3000), 2.0)
    }

    @Test
    fun savedRegionActsOnlyInsideItsTimes() {
        val m = studio()
        val dry = m.render()
        // Marks a selection from 250 to 750 ms by seeking and then setting its in and out points.
        m.seekMix(250); m.markSelection(true); m.seekMix(750); m.markSelection(false)
        m.openEffectDraft(); m.updateEffects { it.copy(gainDb = 12f) }
        // While the draft is still open, the render already includes its 12 dB gain.
        val heard = m.render()
        // Saving turns the draft into a region, clears the draft and returns the gain on the whole
        // voice to 0, as the asserts below check.
        m.saveEffectRegion()
        val s = m.state.value
        assertNull(s.effectDraft)
        assertEquals(listOf(250L to 750L), s.effectRegions.map { it.startMs to it.endMs })
        assertEquals(0f, s.voice.gainDb)
        val wet = m.render()
        // The saved region must render exactly as its draft was heard.
        assertEquals(heard.toList(), wet.toList())
        assertEquals(boost * voiceRms, diff(wet, dry, 300, 700), boost * voiceRms * 0.05)
        assertEquals(0.0, diff(wet, dry, 0, 240), 2.0)
        // After the region, only a small residue under 5% of the voice rms is allowed, a looser
        // bound than the 2 used before it.
        assertTrue(diff(wet, dry, 800, 3000) < voiceRms * 0.05)
        // Opening and then cancelling a draft must leave no draft and no change to the mix.
        m.openEffectDraft(); m.cancelEffectDraft()
        assertNull(m.state.value.effectDraft)
        assertEquals(wet.toList(), m.render().toList())
    }

    @Test
    fun coroIsHeardAtItsDestinationAndOnePastTheLimitsIsRefused() {
        val m = studio()
        val dry = m.render()
        // The phrase runs from 200 to 600 ms, 400 ms long, and is repeated from 1500 ms.
        m.seekMix(200); m.markSelection(true); m.seekMix(600); m.markSelection(false)
        m.seekMix(1500); m.setRepeatDestination()
        m.set { it.copy(repeatCount = 2, repeatLevel = 0.5f) }
        m.addPhraseRepeat()
        // The fields as the model stores them: id 1, source 200–600 ms, destination 1500, count 2
        // and level 0.5.
        assertEquals(listOf(PhraseRepeat(1, 200, 600, 1500, 2, 0.5f)), m.state.value.phraseRepeats)
        val wet = m.render()
        assertEquals(0.0, diff(wet, dry, 0, 1500), 2.0)
        // Two 400 ms copies follow each other at 1500–1900 and 1900–2300 ms. Each window skips 10
        // ms at its edges and expects half the voice rms, about 1 160.
        assertEquals(0.5 * voiceRms, diff(wet, dry, 1510, 1890), 0.5 * voiceRms * 0.05)
        assertEquals(0.5 * voiceRms, diff(wet, dry, 1910, 2290), 0.5 * voiceRms * 0.05)
        assertEquals(0.0, diff(wet, dry, 2300, 3000), 2.0)
        // A second repeat aimed 4 s before the 30-minute mark is refused: an error is set and the
        // list keeps only the first repeat.
        m.seekMix(30 * 60_000L - 4_000); m.setRepeatDestination(); m.addPhraseRepeat()
        assertNotNull(m.state.value.error)
        assertEquals(1, m.state.value.phraseRepeats.size)
    }
}
