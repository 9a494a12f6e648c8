/*
 * Opens a project file through the given ContentResolver on the IO dispatcher and passes the
 * stream to ProjectArchive.read, which returns the JSONObject.
 */
package com.zenbelor.karaokejanny

import android.app.Application
import android.content.ContentResolver
import android.net.Uri

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun readProjectJson(resolver: ContentResolver, uri: Uri, state: MainViewModel): JSONObject =
    withContext(Dispatchers.IO) {
        resolver.openInputStream(uri)?.use {
            // Each call gets a fresh directory under filesDir/proyectos, named by a random UUID,
            // so repeated imports never share one.
            ProjectArchive.read(it, File(state.getApplication<Application>().filesDir, "proyectos/${UUID.randomUUID()}"))
        } ?: error("No se pudo leer el archivo de proyecto.")
    }
