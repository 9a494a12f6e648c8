/*
 * Returns the number of audio frames in a file via PcmEditor.
 */
package com.zenbelor.karaokejanny

import java.io.File

internal fun frameCount(source: File): Long = PcmEditor.frames(source)
