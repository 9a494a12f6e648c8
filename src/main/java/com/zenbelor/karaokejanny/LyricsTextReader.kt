/*
 * Reads a lyrics document from a content URI on the IO dispatcher and decodes its bytes as UTF-8
 * text.
 */
package com.zenbelor.karaokejanny

import android.app.Application
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.readLyricsText(uri: Uri): String = withContext(Dispatchers.IO) {
    // A null stream from the resolver becomes an IllegalStateException carrying a user-facing
    // message.
    val input = getApplication<Application>().contentResolver.openInputStream(uri) ?: error("No se pudo leer la letra.")
    input.use {
        // Lyrics files are capped at 1 MiB.
        val data = with(ProjectArchive) { it.readLimited(1_048_576) }
        String(data, Charsets.UTF_8)
    }
}
