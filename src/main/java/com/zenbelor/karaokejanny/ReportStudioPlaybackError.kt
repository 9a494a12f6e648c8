/*
 * Stops mix playback, then shows a Spanish error message ending in the reason.
 */
package com.zenbelor.karaokejanny

internal fun reportStudioPlaybackError(
    model: MainViewModel,
    reason: String
) {
    model.stopMixPlayback()
    model.showError("No se pudo escuchar el estudio: $reason")
}
