/*
 * Immutable record of a voice clip: id, name, file path and duration in milliseconds.
 */
package com.zenbelor.karaokejanny

data class VoiceClip(
    val id: Long,
    val name: String,
    val path: String,
    val durationMs: Long
)
