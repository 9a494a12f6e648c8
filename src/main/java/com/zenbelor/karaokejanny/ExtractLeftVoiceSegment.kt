/*
 * Cuts source from 0 ms to splitMs via the view model; null passes through.
 */
package com.zenbelor.karaokejanny

import java.io.File

internal fun extractLeftVoiceSegment(
    model: MainViewModel,
    source: File,
    splitMs: Long
): File? = model.extractM4aSegment(
    source = source,
    startMs = 0L,
    endMs = splitMs,
    suffix = "Fragmento"
)
