/*
 * Saves, shares and exports songs through the screen and the model, with PhoneStorageProvider
 * installed so a Music folder tree can be picked. A mix of the track alone is compared with the
 * track, allowing a rounding of 2 per sample. A song saved as WAV must be listed, keep a master in
 * SongStore, be copied to the chosen folder, and be read back by a new model. Sharing must send a
 * chooser carrying the app's FileProvider content URI, and exporting a mix must fill a created
 * document.
 */
package com.zenbelor.karaokejanny

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.zenbelor.karaokejanny.stubs.PhoneStorageProvider
import java.io.File
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf


@RunWith(RobolectricTestRunner::class)
class SongsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var m: MainViewModel
    /**
     * start() assigns scenario, so every test calls it first.
     */
    @After fun close() { scenario.close() }
    private val track get() = File(app.cacheDir, "pista.wav")

    /** A started app with a 1 s track imported. */
    private fun start() {
        // Installed before launch so the Music tree is available.
        PhoneStorageProvider.install()
        scenario = launch(); m = scenario.model
        m.importTrack(tone(track, 1.0, level = 0.3))
    }

    /** The track alone passes the mix unchanged, but for rounding. */
    private fun assertIsTheTrack(file: File) {
        val want = samples(track); val got = samples(file)
        assertEquals(want.size, got.size)
        // With no voice, the mix must match the track sample by sample within 2.
        assertTrue(want.indices.all { abs(want[it] - got[it]) <= 2 })
    }

    private fun saved(title: String): SavedSong {
        // WAV is forced and the export awaited, then the first listed saved song is returned.
        m.set { it.copy(exportFormat = "WAV") }; m.saveSong(title)
        until { !m.state.value.isExporting }
        return m.state.value.savedSongs.first()
    }

    @Test
    fun songSavedAsWavFromTheScreenIsListedStoredAndKept() {
        start()
        m.setSaveFolder(PhoneStorageProvider.treeUri("Music"))
        rule.onNodeWithText("Carpeta: Music").assertExists()
        rule.onNodeWithText("Título").performTextInput("Mi canción")
        rule.onNodeWithText("WAV sin compresión").performScrollTo().performClick()
        // Matching both the text and a click action picks the button among the nodes labelled
        // Guardar canción.
        rule.onNode(hasText("Guardar canción") and hasClickAction()).performScrollTo().performClick()
        until { m.state.value.message == "Canción guardada: Mi canción" }
        rule.onNodeWithText("Mi canción · WAV sin compresión").assertExists()
        val song = SongStore(app).read().single()
        assertEquals(listOf("Mi canción", "WAV"), listOf(song.title, song.format))
        // The master sits in SongStore's root under the song's id, and both path fields point at
        // it.
        val master = File(File(SongStore(app).root, song.id), "master.wav")
        assertEquals(listOf(master.path, master.path), listOf(song.masterPath, song.path))
        assertIsTheTrack(master)
        // The folder copy is named after the title with a .wav ending and holds the master's
        // bytes.
        val copy = PhoneStorageProvider.file("Music/Mi canción.wav")
        assertArrayEquals(master.readBytes(), copy.readBytes())
        // The document id holds the file name after its first slash.
        assertEquals("Mi canción.wav", DocumentsContract.getDocumentId(Uri.parse(song.externalUri)).substringAfter('/'))
        // A new model must read back the same song and the chosen folder.
        val next = MainViewModel(app)
        until { next.state.value.savedSongs.isNotEmpty() }
        assertEquals(listOf(song), next.state.value.savedSongs)
        assertEquals("Music", next.state.value.saveFolderName)
    }

    @Test
    fun sharingASavedSongSendsTheAppsContentUri() {
        start()
        val song = saved("Para compartir")
        rule.onNodeWithText("Compartir").performScrollTo().performClick()
        until { m.state.value.message == "Canción lista para compartir." }
        rule.waitForIdle() // the screen takes the request on its next frame
        // The screen has taken the request, so it has been cleared.
        assertEquals(null, m.state.value.shareRequest)
        lateinit var chooser: Intent
        scenario.onActivity { chooser = shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a SEND intent whose stream is a content URI under the app's
        // FileProvider authority, and it opens to the master's bytes.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(listOf("content", "com.zenbelor.karaokejanny.fileprovider"), listOf(uri.scheme, uri.authority))
        assertArrayEquals(File(song.masterPath).readBytes(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test
    fun mixExportedToADocumentHoldsTheRenderedAudio() {
        start()
        m.set { it.copy(exportFormat = "WAV") }
        val tree = PhoneStorageProvider.treeUri("Music")
        val parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        // A document created in the Music tree is the export target.
        m.exportMix(DocumentsContract.createDocument(app.contentResolver, parent, "audio/wav", "mezcla.wav")!!)
        until { m.state.value.message == "Mezcla exportada." }
        assertIsTheTrack(PhoneStorageProvider.file("Music/mezcla.wav"))
    }
}
