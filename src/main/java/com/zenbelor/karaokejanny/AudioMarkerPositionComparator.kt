package com.zenbelor.karaokejanny

/**
 * Orders markers by positionMs, earliest first; equal positions compare as equal.
 */
private class AudioMarkerPositionComparator : Comparator<AudioMarker> {
    override fun compare(a: AudioMarker, b: AudioMarker): Int = compareValues(a.positionMs, b.positionMs)
}
