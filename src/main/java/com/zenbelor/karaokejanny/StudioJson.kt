/*
 * Converts studio effects, effect regions and phrase repeats between app state and org.json
 * objects. write serialises them under fixed keys. readEffect, regions and repeats parse them
 * back, clamping numbers, replacing unknown preset names with defaults, and throwing
 * IllegalArgumentException from require on bad timing. Ids are not read back; they are reassigned
 * from list position starting at 1.
 */
package com.zenbelor.karaokejanny

import org.json.JSONArray
import org.json.JSONObject

object StudioJson {
    /**
     * A missing key yields fallback. NaN or an infinite value also yields fallback, and anything
     * else is clamped, so a gain of 20 becomes 12.
     */
    private fun JSONObject.number(name: String, fallback: Float, min: Float, max: Float) =
        optDouble(name, fallback.toDouble()).toFloat().takeIf { it.isFinite() }?.coerceIn(min, max) ?: fallback

    fun effect(v: VoiceTrackState) = JSONObject().apply {
        put("eq", v.eqPreset); put("gain", v.gainDb); put("compressor", v.compressorPreset)
        put("limiter", v.limiterEnabled); put("reverb", v.reverbPreset); put("reverbEnabled", v.reverbEnabled)
        put("delayWet", v.delayWet); put("delayMs", v.delayMs); put("chorusWet", v.chorusWet)
    }

    /**
     * base supplies the value for missing keys, but an unrecognised preset string falls to a fixed
     * default rather than to base. The delay and chorus fields ignore base: missing keys give a
     * wet level of 0 and 280 ms.
     */
    fun readEffect(json: JSONObject, base: VoiceTrackState = VoiceTrackState()) = base.copy(
        eqPreset = json.optString("eq", base.eqPreset).takeIf { it in listOf("Plano", "Radio", "Brillante", "Profundo") } ?: "Plano",
        gainDb = json.number("gain", base.gainDb, 0f, 12f),
        compressorPreset = json.optString("compressor", base.compressorPreset).takeIf { it in listOf("Suave", "Voz", "Fuerte", "Desactivado") } ?: "Suave",
        limiterEnabled = json.optBoolean("limiter", base.limiterEnabled),
        reverbPreset = json.optString("reverb", base.reverbPreset).takeIf { it in listOf("Desactivada", "Sala pequeña", "Sala grande", "Estudio", "Placa", "Eco corto") } ?: "Desactivada",
        reverbEnabled = json.optBoolean("reverbEnabled", base.reverbEnabled),
        delayWet = json.number("delayWet", 0f, 0f, .60f), delayMs = json.optInt("delayMs", 280).coerceIn(80, 1200),
        chorusWet = json.number("chorusWet", 0f, 0f, .60f)
    )

    /**
     * The start, end and at keys written here are the ones regions and repeats read back.
     */
    fun write(state: KaraokeUiState, json: JSONObject) {
        json.put("studioEffects", effect(state.voice)); json.put("musicEffects", effect(state.musicEffects))
        json.put("effectRegions", JSONArray(state.effectRegions.map { region ->
            JSONObject().apply { put("id", region.id); put("start", region.startMs); put("end", region.endMs); put("name", region.name); put("target", region.target); put("effects", effect(region.voice)) }
        }))
        json.put("phraseRepeats", JSONArray(state.phraseRepeats.map { phrase ->
            JSONObject().apply { put("id", phrase.id); put("start", phrase.startMs); put("end", phrase.endMs); put("at", phrase.atMs); put("count", phrase.count); put("level", phrase.level) }
        }))
    }

    /**
     * Accepts at most 40 regions, each inside 30 minutes. Any target other than "Pista" becomes
     * "Voz", and names are cut to 120 characters.
     */
    fun regions(json: JSONObject) = json.optJSONArray("effectRegions")?.let { array ->
        require(array.length() <= 40) { "Demasiadas regiones de efectos." }; (0 until array.length()).map { index ->
            val item = array.getJSONObject(index); val start = item.getLong("start"); val end = item.getLong("end")
            require(start >= 0 && end > start && end <= 30L * 60 * 1000); VoiceEffectRegion(index + 1L, start, end, item.optString("name", "Región ${index + 1}").take(120), readEffect(item.getJSONObject("effects")), item.optString("target", "Voz").takeIf { it == "Pista" } ?: "Voz")
        }
    } ?: emptyList()

    fun repeats(json: JSONObject) = json.optJSONArray("phraseRepeats")?.let { array ->
        require(array.length() <= 20) { "Demasiados coros." }; (0 until array.length()).map { index ->
            val item = array.getJSONObject(index); val start = item.getLong("start"); val end = item.getLong("end")
            val at = item.getLong("at"); val count = item.optInt("count", 1)
            // All repeats of a phrase must finish at least 4000 ms before 30 minutes. For example,
            // at 1,790,000 with a 2000 ms phrase and count 3 ends at exactly 1,796,000 and passes.
            require(start >= 0 && end > start && at in 0..(30L * 60 * 1000 - 4000L) && count in 1..4 && at + (end - start) * count <= 30L * 60 * 1000 - 4000L && end <= 30L * 60 * 1000)
            PhraseRepeat(index + 1L, start, end, at, count, item.number("level", .65f, .10f, 1f))
        }
    } ?: emptyList()
}
