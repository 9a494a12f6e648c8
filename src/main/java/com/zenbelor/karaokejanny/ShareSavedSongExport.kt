package com.zenbelor.karaokejanny

import java.io.File

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext

private suspend fun shareSavedSongExport(
    directory: File,
    song: SavedSong,
    output: File,
    format: ExportFormat,
    snapshot: KaraokeUiState
) {
    check(directory.mkdirs())
    // The converter polls this lambda to stop; with no Job in the context, the export never
    // cancels.
    val cancellation = currentCoroutineContext()[Job]
    AudioExport.convert(
        source = File(song.masterPath),
        output = output,
        format = format,
        bitrateKbps = snapshot.exportBitrate
    ) { cancellation != null && !cancellation.isActive }
}
