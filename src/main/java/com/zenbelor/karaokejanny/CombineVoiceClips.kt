/*
 * Concatenates the voice clips through the view model, returning its nullable file.
 */
package com.zenbelor.karaokejanny

import java.io.File

internal fun combineVoiceClips(
    model: MainViewModel,
    clips: List<VoiceClip>
): File? = model.concatenateM4aFiles(
    segments = clips,
    suffix = "Voz_Dividida"
)
