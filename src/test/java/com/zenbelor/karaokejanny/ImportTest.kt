/*
 * Follows a shared audio file from the intent to the studio. Sharing sets incomingTrack and the
 * screen shows the offer. Importar or importSharedTrack then copies the file into Instrumentales
 * and loads it, while Descartar drops it. Bad input, such as text, several files or a link, is
 * refused with a message and no copy is made. Other tests build MainViewModel directly to check
 * two things: that the session checkpoint restores into a new model, and that an import offered
 * during a take waits until recording stops.
 */
package com.zenbelor.karaokejanny

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    /**
     * An empty rule lets each test start its own activity while still finding nodes on its screen.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun sharedWavIsOfferedImportedAndShown() {
        // The file name is what the offer and track labels show.
        val wav = tone(File(app.cacheDir, "canto.wav"), 1.5)
        val scenario = launch(share(wav)); val model = scenario.model
        until { model.state.value.incomingTrack != null }
        rule.onNodeWithText("Instrumental recibida: canto.wav").assertExists()
        rule.onNodeWithText("Instrumental recibida. Confirma la importación para cargarla.").assertExists()
        rule.onNodeWithText("Importar").performClick()
        until { model.state.value.track.durationMs > 0 }
        val s = model.state.value
        assertEquals(null, s.incomingTrack)
        // 1.5 s at 44 100 frames a second gives 1500 ms.
        assertEquals(1500L, s.track.durationMs)
        val copy = File(Uri.parse(s.track.uri).path!!)
        // The track points at a copy inside filesDir/Instrumentales that matches the shared file
        // byte for byte.
        assertEquals(File(app.filesDir, "Instrumentales"), copy.parentFile)
        assertEquals(wav.readBytes().toList(), copy.readBytes().toList())
        // 1500 ms is shown as 0:01, dropping the fraction.
        rule.onNodeWithText("Instrumental: canto.wav (0:01)").assertExists()
        scenario.close()
    }

    @Test
    fun sharedTextIsRefused() {
        // A file named .wav that holds only text.
        val scenario = launch(share(File(app.cacheDir, "letra.wav").apply { writeText("hola") })); val model = scenario.model
        // mkdirs makes list() return an array even before any import, so the counts before and
        // after can be compared.
        val copies = File(app.filesDir, "Instrumentales").apply { mkdirs() }
        val before = copies.list()!!.size
        until { model.state.value.incomingTrack != null }
        model.importSharedTrack()
        until { model.state.value.error != null }
        assertEquals("El archivo no contiene una pista de audio compatible.", model.state.value.error)
        // The refused file adds no copy.
        assertEquals(before, copies.list()!!.size)
        scenario.close()
    }

    @Test
    fun newIntentsAreRefusedOrOfferedAndDiscarded() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val model = ViewModelProvider(activity.get())[MainViewModel::class.java]
        val a = Uri.fromFile(File("a.wav"))
        // newRawUri gives one item and addItem a second, so the share carries two files.
        val clips = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(a)) }
        // Each intent is delivered to the running activity and must put its own refusal text on
        // screen.
        mapOf(
            Intent(Intent.ACTION_SEND).apply { clipData = clips } to "Comparte una sola instrumental cada vez.",
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hola") to "La aplicación no entregó un archivo de audio. Descárgalo y vuelve a compartirlo.",
            Intent(Intent.ACTION_VIEW, Uri.parse("https://x.es/a.wav")) to "Comparte el archivo descargado, no un enlace.",
        ).forEach { (intent, error) -> activity.newIntent(intent); rule.onNodeWithText(error).assertExists() }
        // After the refusals, a valid share is still offered.
        activity.newIntent(share(tone(File(app.cacheDir, "b.wav"), 0.1)))
        until { model.state.value.incomingTrack != null }
        rule.onNodeWithText("Instrumental recibida: b.wav").assertExists()
        rule.onNodeWithText("Descartar").performClick()
        assertEquals(null, model.state.value.incomingTrack)
        activity.pause().stop().destroy()
    }

    @Test
    fun sessionSurvivesANewModel() {
        val song = tone(File(app.filesDir, "interpretaciones/s/master.wav"), 0.1)
        // One saved song is written first so the restored model can be checked for it.
        SongStore(app).write(listOf(SavedSong("s", "Canción", song.path, song.path, "WAV", 1)))
        val model = MainViewModel(app)
        model.importTrack(tone(File(app.cacheDir, "pista.wav"), 2.0))
        // The selection is set straight in the state, without seeking.
        model.set { it.copy(selectionInMs = 200, selectionOutMs = 800) }
        model.openEffectDraft()
        model.updateEffects { it.copy(eqPreset = "Radio") }
        model.saveEffectRegion()
        val voice = tone(File(app.filesDir, "voz.wav"), 1.0, channels = 1).path
        model.set { it.copy(voice = it.voice.copy(path = voice, name = "Mi voz", durationMs = 1000)) }
        val checkpoint = File(app.filesDir, "ultima_sesion.json")
        // The checkpoint is polled until it holds the voice set just above, so the new model reads
        // the latest session.
        until { checkpoint.exists() && "Mi voz" in checkpoint.readText() }
        // A second model built on the same app restores from the checkpoint and from SongStore.
        val restored = MainViewModel(app); val s = restored.state.value
        assertEquals(model.state.value.track, s.track)
        assertEquals(model.state.value.voice, s.voice)
        // The region comes back with id 1, the name Región 1, and only the Radio preset changed.
        assertEquals(listOf(VoiceEffectRegion(1, 200, 800, "Región 1", VoiceTrackState(eqPreset = "Radio"))), s.effectRegions)
        assertEquals(listOf("s"), s.savedSongs.map { it.id })
        // A new start prepares the restored studio, so its length is known before playing.
        until { restored.state.value.studioDurationMs == 2000L }
    }

    @Test
    fun importWaitsForTheTake() {
        val model = MainViewModel(app)
        model.importTrack(tone(File(app.cacheDir, "a.wav"), 1.0))
        model.startRecording()
        until { model.state.value.isRecording }
        // The 2 s track is offered while the take is still recording.
        model.offerSharedTrack(Uri.fromFile(tone(File(app.cacheDir, "b.wav"), 2.0)))
        until { model.state.value.incomingTrack != null }
        assertEquals("Instrumental recibida. Termina tu toma antes de importarla.", model.state.value.message)
        model.importSharedTrack()
        // The import is held: isLoading stays false right after it is asked for during the take.
        assertEquals(false, model.state.value.isLoading)
        // One second of main-looper time gives a 1 s take.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        model.stopRecording()
        // Once the take stops, the held import runs and the track becomes the 2 s one, while the
        // take keeps its 1 s length.
        until { model.state.value.run { !isVoiceLoading && !isStudioPreparing && track.durationMs == 2000L } }
        assertEquals(1000L, model.state.value.voice.durationMs)
    }
}
