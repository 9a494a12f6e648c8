package com.zenbelor.karaokejanny

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job

// Convierte el master al formato de exportación. Se cancela cuando el Job deja de estar activo.
internal suspend fun encodeMaster(master: java.io.File, encoded: java.io.File,
        format: ExportFormat, snapshot: KaraokeUiState) {
    val active = coroutineContext[Job]
    // Mismo archivo: el master ya es el archivo final; no hay conversión.
    if (encoded != master) {
        // File equality compares paths, so two different paths to one file still convert.
        AudioExport.convert(master, encoded, format, snapshot.exportBitrate) {
            // Always false without a Job.
            active != null && !active.isActive
        }
    }
}
