/*
 * Builds a consolidated WAV for the editor's current target, with that target's effect regions and
 * phrase repeats applied. The track or voice is decoded into source.wav. It is paired with a blank
 * file and rendered through StudioAudio into consolidado.wav in the given directory. Decoding and
 * rendering both stop early once the coroutine's job is cancelled.
 */
package com.zenbelor.karaokejanny

import android.app.Application
import android.net.Uri

import java.io.File

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun CoroutineScope.editorSource(directory: File, snapshot: KaraokeUiState, model: MainViewModel): File {
    val source = File(directory, "source.wav")
    // Any target other than "Pista" reads the recorded voice path. A null URI or path makes the
    // require below throw IllegalArgumentException.
    val uri = if (snapshot.editorTarget == "Pista") snapshot.track.uri?.let(Uri::parse) else snapshot.voice.path?.let { Uri.fromFile(File(it)) }
    require(uri != null) { "No hay audio en la pista seleccionada." }
    // With no Job in the context, the cancellation lambdas below never report cancellation.
    val cancellation = coroutineContext[Job]
    WavMixer.decodeToWav(model.getApplication<Application>(), uri, source) { cancellation?.isActive == false }
    val silence = File(directory, "silencio.wav"); PcmEditor.blank(silence, 1L)
    val base = if (snapshot.editorTarget == "Pista") snapshot.musicEffects else snapshot.voice
    // Only regions for the current target are kept, and they are relabelled "Voz" for the render.
    val effects = snapshot.effectRegions.filter { it.target == snapshot.editorTarget }
        .map { it.copy(target = "Voz") }
    val repeats = if (snapshot.editorTarget == "Voz") snapshot.phraseRepeats else emptyList()
    // Volume is forced to 1 and mute is cleared, so only effects and repeats change the output.
    val plan = StudioPlan(
        base.copy(volume = 1f, muted = false), effects, repeats, 0f)
    val result = File(directory, "consolidado.wav")
    StudioAudio(silence, source).use { audio ->
        audio.render(result, plan, true) { cancellation?.isActive == false }
    }
    return result
}
