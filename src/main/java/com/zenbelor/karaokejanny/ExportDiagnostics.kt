/*
 * Writes a UTF-8 diagnostics report to a chosen document. The report is a header with the app
 * version and the Android SDK level, followed by the diagnostic file's text when that file exists.
 */
package com.zenbelor.karaokejanny

import android.app.Application
import android.net.Uri
import android.os.Build

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.exportDiagnostics(model: MainViewModel, uri: Uri) {
    // Mode "wt" truncates the document. A null stream raises IllegalStateException.
    model.getApplication<Application>().contentResolver.openOutputStream(uri, "wt")?.use { output ->
        output.writer(Charsets.UTF_8).use { writer ->
            writer.write("Karaoke Janny ${BuildConfig.VERSION_NAME}; Android ${Build.VERSION.SDK_INT}\n")
            if (model.diagnosticFile.exists()) writer.write(model.diagnosticFile.readText())
        }
    } ?: error("No se pudo abrir el destino.")
}
