/*
 * Copies a voice recording to a destination document. When the file starts with a RIFF header, it
 * is first converted to M4A at the export bitrate in the temporary file; otherwise it is copied as
 * it is.
 */
package com.zenbelor.karaokejanny

import android.net.Uri

import java.io.File

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun CoroutineScope.exportVoiceDocument(path: String, temporary: File, snapshot: KaraokeUiState, model: MainViewModel, uri: Uri) {
    // Only the first four bytes are checked. A file shorter than that counts as not WAV.
    val source = File(path); val wav = source.inputStream().use { val b = ByteArray(4); it.read(b) == 4 && b.toString(Charsets.US_ASCII) == "RIFF" }
    // WAV recordings are converted to M4A before being copied out
    val prepared = if (wav) {
        val cancellation = coroutineContext[Job]
        AudioExport.convert(source, temporary, ExportFormat.M4A, snapshot.exportBitrate) { cancellation?.isActive == false }
        temporary
    } else source
    model.copyToDocument(prepared, uri)
}
