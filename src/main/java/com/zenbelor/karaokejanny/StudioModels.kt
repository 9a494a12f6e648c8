/*
 * Builds the playback plan. A non-empty selection with an effect draft adds a temporary region
 * with id Long.MAX_VALUE, and a muted track gets volume 0.
 */
package com.zenbelor.karaokejanny

fun KaraokeUiState.studioPlan(): StudioPlan {
    val editorRegion = effectDraft?.let { draft ->
        val start = selectionInMs; val end = selectionOutMs
        if (start != null && end != null && end > start) VoiceEffectRegion(Long.MAX_VALUE, start, end, "Escucha de selección", draft, editorTarget) else null
    }
    return StudioPlan(voice, effectRegions + listOfNotNull(editorRegion), phraseRepeats, if (track.muted) 0f else track.volume, musicEffects)
}
