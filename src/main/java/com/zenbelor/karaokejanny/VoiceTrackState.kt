/*
 * Holds an immutable snapshot of a recorded voice track's playback and effect settings, with
 * defaults describing no recording yet.
 */
package com.zenbelor.karaokejanny

/**
 * As a data class, it gets value equality and copy() for changing single fields.
 */
data class VoiceTrackState(
    val path: String? = null,
    val name: String = "Ninguna voz grabada",
    val durationMs: Long = 0L,
    val positionMs: Long = 0L,
    val isPlaying: Boolean = false,
    val volume: Float = 1f,
    val muted: Boolean = false,
    val eqPreset: String = "Plano",
    val gainDb: Float = 0f,
    val compressorPreset: String = "Suave",
    val limiterEnabled: Boolean = true,
    val reverbPreset: String = "Desactivada",
    val delayWet: Float = 0f,
    val delayMs: Int = 280,
    val chorusWet: Float = 0f,
    val reverbEnabled: Boolean = false,
)
