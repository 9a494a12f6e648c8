package com.zenbelor.karaokejanny

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadStudioDurations(files: Pair<File, File>, snapshot: KaraokeUiState): Pair<Long, Long> =
    withContext(Dispatchers.IO) {
        // Multiplying before dividing keeps sub-second precision: 66,150 samples give 1,500 ms.
        StudioAudio(files.first, files.second).use { audio ->
            // Mix length is in samples at 44.1 kHz; convert to milliseconds.
            audio.voiceMs to audio.length(snapshot.studioPlan()) * 1_000L / PcmEditor.RATE
        }
    }
