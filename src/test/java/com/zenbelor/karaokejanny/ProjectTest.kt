/*
 * Drives MainActivity's model through a project round trip, timed lyrics, markers and diagnostics.
 * at() moves the play position by writing studioPositionMs straight into the state, so tests can
 * place selections, repeats, markers and the lyrics time without playing. saveProject and
 * openProject exchange a .kjp file, and the reopened state is compared with the saved one after a
 * reset to defaults.
 */
package com.zenbelor.karaokejanny

import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProjectTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val model get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    private fun at(ms: Long) = model.set(false) { it.copy(studioPositionMs = ms) }

    @Test
    fun projectSavedAndOpenedGivesBackTheSession() {
        val track = tone(File(app.cacheDir, "pista.wav"), 1.0)
        model.importTrack(track)
        val voice = tone(File(app.filesDir, "voz.wav"), 0.5, 660.0)
        // The voice, one clip and timed lyrics are set directly, so the project must carry these
        // files and text as well as the track.
        model.set { it.copy(voice = it.voice.copy(path = voice.path, name = "voz.wav"), voiceClips = listOf(VoiceClip(1, "Voz completa", voice.path, 500)), lyrics = "[00:00.10]Hola") }
        at(100); model.markSelection(true); at(300); model.markSelection(false)
        model.openEffectDraft(); model.updateEffects { it.copy(gainDb = 6f) }; model.saveEffectRegion()
        at(600); model.setRepeatDestination(); model.addPhraseRepeat(); model.addMarker()
        val saved = model.state.value
        // Messages name the project by its file name without the .kjp ending.
        val project = Uri.fromFile(File(app.cacheDir, "Mi canción.kjp"))
        model.saveProject(project)
        until { model.state.value.message == "Proyecto guardado: Mi canción" }
        // Resetting to a default state means everything asserted below must come from the project
        // file.
        model.set { KaraokeUiState() }
        model.openProject(project)
        until { model.state.value.message == "Proyecto abierto: Mi canción" && !model.state.value.isStudioPreparing }
        val s = model.state.value
        // On opening, the audio is copied into a proyectos folder with the same bytes.
        assertTrue(s.track.uri!!.contains("/proyectos/"))
        assertArrayEquals(track.readBytes(), File(Uri.parse(s.track.uri).path!!).readBytes())
        assertArrayEquals(voice.readBytes(), File(s.voice.path!!).readBytes())
        assertArrayEquals(voice.readBytes(), File(s.voiceClips.single().path).readBytes())
        assertEquals(saved.track.name, s.track.name)
        assertEquals(listOf(Triple(100L, 300L, 6f)), s.effectRegions.map { Triple(it.startMs, it.endMs, it.voice.gainDb) })
        assertEquals(saved.phraseRepeats, s.phraseRepeats)
        assertEquals(saved.markers, s.markers)
        assertEquals("[00:00.10]Hola", s.lyrics)
    }

    @Test
    fun timedLyricsShowTheLineForThePlayPosition() {
        // The lines are written out of time order, so the line shown must follow their times, not
        // their order in the file.
        val lyrics = File(app.cacheDir, "letra.lrc").apply { writeText("[00:01.00]Segunda\n[00:00.00]Primera\n") }
        model.loadLyrics(Uri.fromFile(lyrics))
        until { model.state.value.message == "Letra cargada." }
        // At 1.2 s the line from 1.0 s is current and the earlier line is hidden.
        at(1_200)
        rule.onNodeWithText("Segunda").assertExists()
        rule.onNodeWithText("Primera").assertDoesNotExist()
        at(500)
        rule.onNodeWithText("Primera").assertExists()
    }

    @Test
    fun markersAreListedInPositionOrderAndSeek() {
        // Added at 9 s and then at 3 s, the markers come out sorted by position.
        at(9_000); model.addMarker(); at(3_000); model.addMarker()
        assertEquals(listOf(3_000L, 9_000L), model.state.value.markers.map { it.positionMs })
        // The marker added first keeps number 1 even though it is listed second, and clicking it
        // seeks to 9 s.
        rule.onNodeWithText("Marca 1 · 0:09").performScrollTo().performClick()
        assertEquals(9_000L, model.state.value.studioPositionMs)
    }

    @Test
    fun errorShownIsInTheExportedDiagnosticsOnce() {
        // On a fresh start, pressing Añadir coro sets an error, which the test reads.
        rule.onNodeWithText("Añadir coro").performScrollTo().performClick()
        val error = model.state.value.error!!
        until { model.diagnosticFile.isFile && model.diagnosticFile.readText().contains(error) }
        val out = File(app.cacheDir, "diagnostico.txt")
        model.exportDiagnosticsTo(Uri.fromFile(out))
        until { model.state.value.message == "Diagnóstico exportado." }
        // Splitting on the error text gives one more piece than the number of times it occurs, so
        // this checks that it appears exactly once.
        assertEquals(1, out.readText().split(error).size - 1)
    }
}
