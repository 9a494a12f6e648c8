/*
 * Converts a file's PCM frame count to whole milliseconds at PcmEditor.RATE, truncating any
 * fraction.
 */
package com.zenbelor.karaokejanny

import java.io.File

internal fun durationMillis(output: File): Long = PcmEditor.frames(output) * 1000L / PcmEditor.RATE
