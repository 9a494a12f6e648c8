/*
 * Turns LRC-style lyric text into timed or untimed lines and finds which timed line is active at a
 * playback position.
 */
package com.zenbelor.karaokejanny

object Lyrics {
    /**
     * Accepts [m:ss], [m:ss.f] or [m:ss:fff] with one to three minute digits, for example
     * [01:05.5].
     */
    private val timestamp = Regex("\\[(\\d{1,3}):(\\d{2})(?:[.:](\\d{1,3}))?]")

    fun parse(text: String): List<LyricLine> {
        val mapped = text.lineSequence()
            .flatMap { rawLine ->
                val line = rawLine.trim().removePrefix("\uFEFF")
                // Metadata tags such as [ti:...] or [offset:...] are dropped, so an offset is
                // never applied to the times.
                if (line.isBlank() || line.matches(Regex("\\[(ar|ti|al|by|offset):.*]", RegexOption.IGNORE_CASE))) {
                    emptySequence()
                } else {
                    val stamps = timestamp.findAll(line).toList()
                    if (stamps.isEmpty()) {
                        sequenceOf(LyricLine(timeMs = null, text = line))
                    } else {
                        stamps.asSequence().mapNotNull { stamp ->
                            val seconds = stamp.groupValues[2].toLong()
                            if (seconds >= 60) return@mapNotNull null
                            // The fraction is right-padded to milliseconds, so .5 gives 500 and
                            // .05 gives 50; [01:05.5] gives 60000 + 5000 + 500 = 65500.
                            val fraction = stamp.groupValues[3].padEnd(3, '0').take(3).toLongOrNull() ?: 0
                            val timeMs = stamp.groupValues[1].toLong() * 60_000 + seconds * 1_000 + fraction
                            // Each stamp on a line yields its own entry with the same stamp-free
                            // text, so [00:10][00:20]Hi gives two lines.
                            val word = timestamp.replace(line, "").trim()
                            word.takeIf { it.isNotEmpty() }?.let { LyricLine(timeMs = timeMs, text = it) }
                        }
                    }
                }
            }
            .toList()
        // Lines are sorted only when every one is timed; a single untimed line keeps the whole
        // file order.
        return if (mapped.all { it.timeMs != null }) mapped.sortedBy { it.timeMs } else mapped
    }

    /**
     * Returns the index of the latest timed line at or before positionMs, or -1 before any starts;
     * on equal times the first index wins.
     */
    fun currentIndex(lines: List<LyricLine>, positionMs: Long): Int {
        return lines.indices
            .filter { index -> lines[index].timeMs?.let { it <= positionMs } == true }
            .maxByOrNull { index -> lines[index].timeMs!! }
            ?: -1
    }
}
