/*
 * Time span in milliseconds carrying its own voice settings for a named target.
 */
package com.zenbelor.karaokejanny

data class VoiceEffectRegion(
    val id: Long,
    val startMs: Long,
    val endMs: Long,
    val name: String,
    val voice: VoiceTrackState,
    val target: String = "Voz"
)
