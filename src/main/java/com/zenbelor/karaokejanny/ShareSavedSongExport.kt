/*
 * Converts a saved song's master file to the chosen format at the snapshot's export bitrate,
 * writing to output, after creating the directory; conversion is told to stop once the caller's
 * job is inactive.
 */
package com.zenbelor.karaokejanny

import java.io.File

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext

internal suspend fun shareSavedSongExport(
    directory: File,
    song: SavedSong,
    output: File,
    format: ExportFormat,
    snapshot: KaraokeUiState
) {
    check(directory.mkdirs())
    val cancellation = currentCoroutineContext()[Job]
    AudioExport.convert(
        master = File(song.masterPath),
        output = output,
        format = format,
        bitrate = snapshot.exportBitrate
    ) { cancellation != null && !cancellation.isActive }
}
