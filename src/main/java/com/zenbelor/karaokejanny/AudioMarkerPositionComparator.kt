/*
 * Orders AudioMarker values by ascending positionMs, so the earliest markers sort first.
 */
package com.zenbelor.karaokejanny

class AudioMarkerPositionComparator : Comparator<AudioMarker> {
    override fun compare(a: AudioMarker, b: AudioMarker): Int = compareValues(a.positionMs, b.positionMs)
}
