/*
 * Holds a named marker at a millisecond position, with an id.
 */
package com.zenbelor.karaokejanny

data class AudioMarker(val id: Long, val positionMs: Long, val name: String)
