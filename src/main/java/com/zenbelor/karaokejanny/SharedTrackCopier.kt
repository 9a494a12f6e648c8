/*
 * Copies a shared track from its URI into a new, uniquely named file under
 * filesDir/Instrumentales. It then probes that file with MediaExtractor and accepts it only if it
 * holds at least one audio track and no video track. The target File goes into the caller's
 * ObjectRef before any byte is written. This lets the caller delete a partial copy when
 * cancellation or a check throws. Size and content checks throw IllegalArgumentException, and a
 * missing stream throws IllegalStateException.
 */
package com.zenbelor.karaokejanny

import android.app.Application
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri

import java.io.File
import java.util.UUID

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.copySharedTrack(copied: Ref.ObjectRef<File>, incoming: IncomingTrack): File = withContext(Dispatchers.IO) {
    val directory = File(getApplication<Application>().filesDir, "Instrumentales")
    // mkdirs returns false when the directory already exists, so isDirectory accepts that case.
    check(directory.mkdirs() || directory.isDirectory)
    val file = File(directory, UUID.randomUUID().toString() + ".audio")
    // Exposed to the caller so a partial copy can be cleaned up on failure.
    copied.element = file
    var total = 0L
    getApplication<Application>().contentResolver.openInputStream(Uri.parse(incoming.uri))?.use { input ->
        file.outputStream().use { output ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                // The check runs once per 64 KiB chunk, so a cancelled copy stops promptly.
                currentCoroutineContext().ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // The limit is tested before writing, so a chunk that pushes the total past 512
                // MiB is never written.
                require(total <= 512L * 1024 * 1024) { "El archivo supera 512 MB." }
                output.write(buffer, 0, read)
            }
            require(total > 0) { "El archivo está vacío." }
        }
    } ?: error("No se pudo leer el archivo compartido.")
    val extractor = MediaExtractor()
    try {
        extractor.setDataSource(file.absolutePath)
        require((0 until extractor.trackCount).any { index -> extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }) { "El archivo no contiene una pista de audio compatible." }
        // Any video track rejects the file, even when it also has audio.
        require((0 until extractor.trackCount).none { index -> extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }) { "Comparte una instrumental de audio, no un video." }
    } finally {
        // Releasing in finally frees the extractor even when a check throws.
        extractor.release()
    }
    file
}
