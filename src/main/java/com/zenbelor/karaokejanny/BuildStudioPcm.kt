/*
 * Decodes the snapshot's instrumental and optional voice recording into two WAV files, music then
 * vocal, inside an app-cache folder named by a hash of the inputs. Folders for other hashes are
 * deleted, existing decodes are reused, and decoding is told to stop once the calling coroutine's
 * job is no longer active.
 */
package com.zenbelor.karaokejanny

import android.app.Application
import android.net.Uri

import java.io.File
import java.security.MessageDigest

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext

internal suspend fun buildStudioPcm(
    snapshot: KaraokeUiState,
    model: MainViewModel
): Pair<File, File> {
    // Without an instrumental URI the call throws IllegalStateException carrying this user-facing
    // message.
    val trackUri = snapshot.track.uri ?: error("Carga una instrumental.")
    val voicePath = snapshot.voice.path.orEmpty()
    val voice = voicePath.takeIf { it.isNotBlank() }?.let(::File)
    // Cache key changes whenever the track, the voice file or the cache token changes
    val key = MessageDigest.getInstance("SHA-256")
        .digest(
            "$trackUri$voicePath${voice?.length() ?: 0}${voice?.lastModified() ?: 0}${model.studioCacheToken}"
                .toByteArray()
        )
        .joinToString("") { "%02x".format(it) }
        .take(24)
    val directory = File(model.getApplication<Application>().cacheDir, "estudio/$key")
    check(directory.mkdirs() || directory.isDirectory)
    // Drop the cached decodes of every other key
    directory.parentFile?.listFiles()?.filter { it.isDirectory && it.name != key }
        ?.forEach { it.deleteRecursively() }
    val music = File(directory, "pista.wav")
    val vocal = File(directory, "voz.wav")
    // When the context has no Job, the stop callback below always returns false.
    val cancellation = currentCoroutineContext()[Job]
    suspend fun decode(input: Uri, destination: File) {
        // A WAV longer than its 44-byte header is already decoded
        if (destination.isFile && destination.length() > 44) return
        val temporary = File(directory, "${destination.name}.tmp")
        withAudioCodecRetry {
            WavMixer.decodeToWav(model.getApplication<Application>(), input, temporary) {
                cancellation != null && !cancellation.isActive
            }
        }
        // Renaming only after decoding finishes keeps a partial file from passing the length check
        // above.
        check(temporary.renameTo(destination))
    }
    decode(Uri.parse(trackUri), music)
    if (voice != null) decode(Uri.fromFile(voice), vocal)
    else if (!vocal.exists()) PcmEditor.blank(vocal, 1L)
    return music to vocal
}
