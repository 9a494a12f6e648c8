package com.zenbelor.karaokejanny

/**
 * Value record pairing a millisecond span and an atMs time with a count (default 1) and a level
 * (default 0.65).
 */
data class PhraseRepeat(
    val id: Long,
    val startMs: Long,
    val endMs: Long,
    val atMs: Long,
    val count: Int = 1,
    val level: Float = .65f
)
