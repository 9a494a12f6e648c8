package com.zenbelor.karaokejanny

class AudioMarkerPositionComparator : Comparator<AudioMarker> {
    /**
     * Sorts markers by ascending positionMs; markers at equal positions compare equal.
     */
    override fun compare(a: AudioMarker, b: AudioMarker): Int = compareValues(a.positionMs, b.positionMs)
}
