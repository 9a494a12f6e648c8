package com.zenbelor.karaokejanny

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job

// Renderiza el master con el plan de estudio del snapshot. Se cancela cuando el Job
// deja de estar activo; las fuentes se cierran al terminar.
internal suspend fun MainViewModel.renderMaster(
    files: Pair<java.io.File, java.io.File>, output: java.io.File,
    snapshot: KaraokeUiState) {
    // Captured once; the callback compares against this coroutine's Job.
    val active = coroutineContext[Job]
    StudioAudio(files.first, files.second).use { audio ->
        audio.render(output, snapshot.studioPlan()) {
            // With no Job in the context this always returns false.
            active != null && !active.isActive
        }
    }
}
