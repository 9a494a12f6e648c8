/*
 * Builds per-position VoiceDsp.Settings for the voice and music tracks and estimates total render
 * length. A region overrides the base effects only while the position is inside its half-open
 * range, and the last matching region wins. musicSettings reuses settings by wrapping the music
 * effects as a voice-only plan.
 */
package com.zenbelor.karaokejanny

data class StudioPlan(
    val voice: VoiceTrackState,
    val regions: List<VoiceEffectRegion> = emptyList(),
    val repeats: List<PhraseRepeat> = emptyList(),
    val musicVolume: Float = 1f,
    val musicEffects: VoiceTrackState = VoiceTrackState(compressorPreset = "Desactivado")
) {
    fun settings(positionMs: Long, musicOnly: Boolean = false, voiceOnly: Boolean = false): VoiceDsp.Settings {
        val region = regions.lastOrNull { it.target == "Voz" && positionMs >= it.startMs && positionMs < it.endMs }?.voice
        val v = region ?: voice
        return VoiceDsp.Settings().apply {
            music = if (voiceOnly) 0f else musicVolume
            // Volume and mute always come from the base voice, so regions change only effects.
            this.voice = if (musicOnly || this@StudioPlan.voice.muted) 0f else this@StudioPlan.voice.volume
            gainDb = v.gainDb
            // Unlisted preset names fall back to index 0, like the first entry.
            eq = listOf("Plano", "Radio", "Brillante", "Profundo").indexOf(v.eqPreset).coerceAtLeast(0)
            compressor = listOf("Desactivado", "Suave", "Voz", "Fuerte").indexOf(v.compressorPreset).coerceAtLeast(0)
            limiter = v.limiterEnabled
            reverb = if (v.reverbEnabled) when (v.reverbPreset) {
                "Sala pequeña" -> 0.16f
                "Placa" -> 0.25f
                "Estudio" -> 0.12f
                "Sala grande" -> 0.32f
                "Eco corto" -> 0.14f
                else -> 0f
            } else 0f
            // Feedback follows reverbPreset even when reverb is disabled.
            feedback = if (v.reverbPreset == "Sala grande") 0.8f else 0.65f
            delay = v.delayWet
            delayMs = v.delayMs
            chorus = v.chorusWet
        }
    }

    fun musicSettings(positionMs: Long): VoiceDsp.Settings {
        val effect = regions.lastOrNull { it.target == "Pista" && positionMs >= it.startMs && positionMs < it.endMs }
            ?.voice ?: musicEffects
        // Unit volume and voiceOnly route the effect chain through the voice slot and silence
        // music.
        return StudioPlan(effect.copy(volume = 1f, muted = false), musicVolume = 0f).settings(positionMs, voiceOnly = true)
    }

    fun lengthMs(musicMs: Long, voiceMs: Long): Long {
        // A repeat at 10000 of a 2000 ms phrase, count 3, ends at 16000.
        val repeatedEnd = repeats.maxOfOrNull { r -> r.atMs + (r.endMs - r.startMs) * r.count }
        val withEchoes = maxOf(musicMs, voiceMs, repeatedEnd ?: 0L)
        val echoing = (listOf(voice, musicEffects) + regions.map { it.voice }).any { it.reverbEnabled || it.delayWet > 0f }
        // Leave room for reverb and delay tails to fade out
        return withEchoes + if (echoing) 4_000L else 0L
    }
}
