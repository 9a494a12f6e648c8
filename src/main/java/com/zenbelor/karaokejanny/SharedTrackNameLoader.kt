/*
 * Resolves a shared track's display name, falling back to a fixed label on any failure.
 */
package com.zenbelor.karaokejanny

import android.net.Uri

class SharedTrackNameLoader(
    private val model: MainViewModel,
    private val uri: Uri
) {
    suspend fun load(): String = runCatching { model.getDisplayName(uri) }.getOrElse { "Instrumental compartida" }
}
