/*
 * Immutable snapshot of the loaded track's playback state; the defaults describe having no track.
 */
package com.zenbelor.karaokejanny

data class AudioTrackState(
    val uri: String? = null,
    val name: String = "Ninguna pista cargada",
    val durationMs: Long = 0,
    val positionMs: Long = 0,
    val isPlaying: Boolean = false,
    val volume: Float = 1f,
    val muted: Boolean = false,
)
