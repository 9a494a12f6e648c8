/*
 * Loads a freshly recorded voice file into studio state in two stages. The first reads its
 * duration off the main thread and picks clips. The second mixes and measures studio durations.
 * After each IO step, work stops if model.studioGeneration has changed, so a newer session always
 * wins. Each state update is followed by checkpoint().
 */
package com.zenbelor.karaokejanny

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class RecordedVoiceLoader(
    private val generation: Long,
    private val model: MainViewModel,
    private val file: File
) {
    suspend fun load() {
        try {
            val duration = withContext(Dispatchers.IO) { model.readVoiceDurationMs(file) }
            // A newer session started during the read, so drop this result untouched.
            if (generation != model.studioGeneration) return
            val currentClips = model._state.value.voiceClips
            val fallbackClips = listOf(VoiceClip(1L, "Voz completa", file.absolutePath, duration))
            // Existing clips survive only when non-empty and every file still exists. Otherwise
            // one whole-take clip with id 1 replaces them, and the next id becomes 2.
            val validCurrentClips = currentClips.takeIf { clips -> clips.isNotEmpty() && clips.all { File(it.path).exists() } }
            val selectedClips = validCurrentClips ?: run {
                model.nextClipId = 2L
                fallbackClips
            }
            // The name is kept when the path is unchanged. The selected id is kept if it is still
            // present, else the first clip's id.
            model._state.update { current ->
                current.copy(
                    voice = current.voice.copy(
                        path = file.absolutePath,
                        name = if (current.voice.path == file.absolutePath) current.voice.name else file.name,
                        durationMs = duration,
                        positionMs = 0L,
                        isPlaying = false
                    ),
                    voiceClips = selectedClips,
                    selectedVoiceClipId = current.selectedVoiceClipId?.takeIf { id -> selectedClips.any { it.id == id } } ?: selectedClips.firstOrNull()?.id
                )
            }
            model.checkpoint()
            val latest = model._state.value
            val mixed = buildStudioPcm(latest, model)
            // The first value becomes the voice duration and the second the studio duration.
            val mixedDuration = withContext(Dispatchers.IO) { loadStudioDurations(mixed, latest) }
            if (generation != model.studioGeneration) return
            model._state.update { current ->
                current.copy(
                    voice = current.voice.copy(durationMs = mixedDuration.first),
                    voiceClips = current.voiceClips.map { clip ->
                        if (clip.path == file.absolutePath) clip.copy(durationMs = mixedDuration.first) else clip
                    },
                    studioDurationMs = mixedDuration.second,
                    message = "Estudio listo. Ya puedes reproducir la mezcla y editar tu toma.",
                    error = null
                )
            }
            model.checkpoint()
        } catch (e: CancellationException) {
            // Cancellation ends the load quietly.
        } catch (e: Exception) {
            if (generation == model.studioGeneration) model.showError("La toma está conservada, pero no se pudo preparar el estudio: ${e.message}. Puedes volver a pulsar Reproducir mezcla.")
        } finally {
            // A stale load never clears the loading flags owned by a newer one.
            if (generation == model.studioGeneration) {
                model._state.update { current -> current.copy(isVoiceLoading = false, isStudioPreparing = false) }
            }
        }
    }
}
