/*
 * One lyric line whose start time in milliseconds is null when untimed.
 */
package com.zenbelor.karaokejanny

data class LyricLine(
    val timeMs: Long?,
    val text: String,
)
