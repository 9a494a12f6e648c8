/*
 * Orders audio markers by ascending positionMs; markers with equal positions compare equal.
 */
package com.zenbelor.karaokejanny

private class PositionComparator : Comparator<AudioMarker> {
    override fun compare(a: AudioMarker, b: AudioMarker) = compareValues(a.positionMs, b.positionMs)
}
