/*
 * Drives MainActivity's editor under Robolectric by clicking buttons found by their labels, then
 * checks MainViewModel state and the files it points to. voice() installs a fixed 2 s voice with
 * +6 dB gain. run() seeks, clicks and waits. assertNear compares decoded samples against values
 * derived from the source tone.
 */
package com.zenbelor.karaokejanny

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import java.io.File
import kotlin.math.abs
import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Looked up from the activity on each access, so it is the same ViewModel the UI uses.
     */
    private val model get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]
    private val s get() = model.state.value
    private val wav by lazy { tone(File(app.cacheDir, "v.wav"), 2.0, level = 0.2) }

    /** A 2 s voice with +6 dB of gain as its only effect, after importing an instrumental. */
    private fun voice() {
        model.importTrack(tone(File(app.cacheDir, "m.wav"), 3.0))
        model.set { it.copy(voice = it.voice.copy(path = wav.path, durationMs = 2000, gainDb = 6f, compressorPreset = "Desactivado", limiterEnabled = false),
            voiceClips = listOf(VoiceClip(1, "Voz completa", wav.path, 2000)), selectedVoiceClipId = 1) }
        model.nextClipId = 2 // as a recorded take leaves it
    }

    private fun run(label: String, atMs: Long? = null) {
        atMs?.let(model::seekMix)
        rule.onNodeWithText(label).performScrollTo().performClick()
        // Waits until both edit and studio-preparation flags clear, so assertions never see a
        // half-finished edit.
        until { !s.isEditing && !s.isStudioPreparing }
    }

    /**
     * A range is marked by seeking to each end and pressing Inicio, then Fin.
     */
    private fun select(fromMs: Long, toMs: Long) { run("Inicio", fromMs); run("Fin", toMs) }

    private fun assertNear(expected: List<Int>, file: File) {
        val actual = samples(file)
        assertEquals(expected.size, actual.size)
        // Each decode and render to 16 bits scales by 32767/32768 and truncates: up to 2 per pass.
        assertTrue(expected.indices.all { abs(expected[it] - actual[it]) <= 8 })
    }

    @Test
    fun cutThenPasteMovesTheRangeWithItsEffectBakedOnce() {
        voice(); select(500, 1000); run("Cortar")
        // g is 6 dB as a linear factor, about 1.995. Indices count two values per frame, so a, b
        // and p are 500, 1000 and 1500 ms at 44 100 frames per second.
        val g = 10.0.pow(6 / 20.0); val a = 2 * 22_050; val b = 2 * 44_100; val p = 2 * 66_150
        val baked = samples(wav).map { (it * g).toInt() }
        // Cutting leaves silence in place, keeping the voice at 2000 ms, which is why pasting 500
        // ms gives 2500.
        val cut = baked.mapIndexed { i, x -> if (i in a until b) 0 else x }
        val clip = baked.subList(a, b)
        assertEquals(EditorClipboard(s.editorClipboard!!.path, 500, "Voz"), s.editorClipboard)
        assertNear(clip, File(s.editorClipboard!!.path))
        assertNear(cut, File(s.voice.path!!))
        // The gain is baked into the samples, so the setting returns to 0 rather than applying
        // twice.
        assertEquals(0f, s.voice.gainDb)
        run("Pegar", 1500)
        assertNear(cut.subList(0, p) + clip + cut.subList(p, cut.size), File(s.voice.path!!))
        assertEquals(listOf(VoiceClip(s.selectedVoiceClipId!!, "Voz editada", s.voice.path!!, 2500)), s.voiceClips)
        assertEquals(2500L, s.voice.durationMs)
    }

    @Test
    fun undoAndRedoStepThroughReplacedVoices() {
        voice(); val original = s.voice
        select(500, 1000); run("Recortar")
        val trimmed = s.voice
        assertEquals(500L, trimmed.durationMs)
        run("Deshacer")
        assertEquals(original, s.voice)
        run("Rehacer")
        assertEquals(trimmed, s.voice)
        run("Deshacer"); run("Silenciar")
        // A new edit after undo discards the redo step and hides its button.
        assertEquals(false, s.canRedo)
        rule.onNodeWithText("Rehacer").assertDoesNotExist()
    }

    @Test
    fun splitClipGivesTwoPartsAsLongAsTheVoice() {
        voice(); run("Dividir", 700)
        assertEquals(listOf("Voz completa (1)" to 700L, "Voz completa (2)" to 1300L), s.voiceClips.map { it.name to it.durationMs })
        // Splitting changes only the clip list; the audio is identical sample for sample.
        assertTrue(samples(wav).contentEquals(samples(File(s.voice.path!!))))
        // The first part stays selected, so it can be copied and pasted after itself.
        run("Copiar fragmento"); run("Pegar fragmento")
        assertEquals(listOf("Voz completa (1)", "Voz completa (1)", "Voz completa (2)"), s.voiceClips.map { it.name })
    }
}
