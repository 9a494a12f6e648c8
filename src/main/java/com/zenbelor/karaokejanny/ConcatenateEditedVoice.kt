/*
 * Joins the edited voice clips into one file through the model's M4A concatenation, passing the
 * name "Voz_Editada".
 */
package com.zenbelor.karaokejanny

import java.io.File

internal suspend fun concatenateEditedVoice(model: MainViewModel, clips: List<VoiceClip>): File {
    return model.concatenateM4aFiles(clips, "Voz_Editada")
}
