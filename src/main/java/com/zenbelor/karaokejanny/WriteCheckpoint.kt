/*
 * Saves or clears the session checkpoint while holding the model's checkpoint lock, so writes do
 * not interleave. A null json deletes the file.
 */
package com.zenbelor.karaokejanny

import java.io.File
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal suspend fun writeCheckpoint(model: MainViewModel, json: JSONObject?) {
    model.checkpointLock.withLock {
        try {
            if (json == null) {
                model.checkpointFile.delete()
            } else {
                val temp = File(model.checkpointFile.parentFile, "ultima_sesion.tmp")
                temp.writeText(json.toString(), Charsets.UTF_8)
                // The checkpoint is replaced only by a fully written temp file; a failed rename
                // throws and is reported.
                check(temp.renameTo(model.checkpointFile))
            }
        } catch (e: Exception) {
            model.showError("No se pudo guardar la sesión: ${e.message}")
        }
    }
}
