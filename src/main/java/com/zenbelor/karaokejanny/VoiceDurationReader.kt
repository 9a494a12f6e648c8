/*
 * Reads a voice recording's duration from its container metadata on the IO dispatcher and falls
 * back to the duration already held in state.
 */
package com.zenbelor.karaokejanny

import android.media.MediaMetadataRetriever

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.readVoiceDurationMs(voiceFile: File): Long = withContext(Dispatchers.IO) {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(voiceFile.absolutePath)
        // A missing, non-numeric, zero or negative value falls back to the current state's voice
        // duration.
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.takeIf { it > 0 }
            ?: _state.value.voice.durationMs
    } finally {
        // The retriever is released even when setDataSource throws.
        retriever.release()
    }
}
