/*
 * Re-encodes a saved song's master file into the requested format and bitrate, writing it to
 * output, then copies it to the destination URI. Cancelling the coroutine's job signals the
 * converter to stop.
 */
package com.zenbelor.karaokejanny

import android.net.Uri

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.coroutines.coroutineContext

internal suspend fun CoroutineScope.exportSavedSongDocument(song: SavedSong, output: File, format: ExportFormat, bitrate: Int, model: MainViewModel, uri: Uri) {
    val cancellation = coroutineContext[Job]
    AudioExport.convert(File(song.masterPath), output, format, bitrate) { cancellation?.isActive == false }
    model.copyToDocument(output, uri)
}
