/*
 * Converts the rendered master into the chosen format at the snapshot's export bitrate, writing to
 * result. That file is then copied into the destination document, and conversion stops once the
 * job is cancelled.
 */
package com.zenbelor.karaokejanny

import android.net.Uri

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.coroutines.coroutineContext

internal suspend fun CoroutineScope.exportMixDocument(master: File, result: File, format: ExportFormat, snapshot: KaraokeUiState, model: MainViewModel, uri: Uri) {
    val cancellation = coroutineContext[Job]
    AudioExport.convert(master, result, format, snapshot.exportBitrate) { cancellation?.isActive == false }
    model.copyToDocument(result, uri)
}
