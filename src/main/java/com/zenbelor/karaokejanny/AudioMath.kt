/*
 * Converts float samples to 16-bit PCM and scales mixes down.
 */
package com.zenbelor.karaokejanny

object AudioMath {
    fun pcm16(sample: Float): Short {
        if (!sample.isFinite()) return 0
        return (sample.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()
    }

    fun headroom(instrumentLevel: Float, voiceLevel: Float): Float {
        val sum = instrumentLevel.coerceAtLeast(0f) +
            voiceLevel.coerceAtLeast(0f)
        // Levels 0.7 and 0.7 sum to 1.4, giving a gain of 0.7.
        return if (sum <= 0.98f) 1f else 0.98f / sum
    }
}
