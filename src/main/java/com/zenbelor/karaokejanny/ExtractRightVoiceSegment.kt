/*
 * Cuts source from splitMs to durationMs via the view model, mirroring extractLeftVoiceSegment;
 * null passes through.
 */
package com.zenbelor.karaokejanny

import java.io.File

internal fun extractRightVoiceSegment(
    model: MainViewModel,
    source: File,
    splitMs: Long,
    durationMs: Long
): File? = model.extractM4aSegment(
    source = source,
    startMs = splitMs,
    endMs = durationMs,
    suffix = "Fragmento"
)
