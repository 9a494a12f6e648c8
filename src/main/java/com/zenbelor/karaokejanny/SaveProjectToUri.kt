package com.zenbelor.karaokejanny

import android.app.Application
import android.net.Uri
import org.json.JSONObject

// Guardar como: el proyecto .kjp se escribe primero en un temporal local, se copia
// al destino y el temporal se borra siempre, tanto en éxito como en fallo.
// Devuelve el número de bytes copiados.
internal suspend fun MainViewModel.saveProjectToUri(
    resolver: android.content.ContentResolver, uri: Uri, json: JSONObject): Long {
    // The archive is built here first, so a failed write never opens the destination.
    val tmp = java.io.File.createTempFile(
        "proyecto_", ".kjp", getApplication<Application>().cacheDir)
    // The returned value is copyTo's byte count from the temp file.
    return try {
        tmp.outputStream().use { ProjectArchive.write(it, json, resolver) }
        // "wt" trunca el archivo destino antes de escribir.
        resolver.openOutputStream(uri, "wt")?.use { out ->
            tmp.inputStream().use { it.copyTo(out) }
        } ?: error("No se pudo abrir el archivo de proyecto.")
    } finally {
        tmp.delete()
    }
}
