/*
 * Appends one timestamped, single-line error to the diagnostic file and silently ignores any write
 * failure.
 */
package com.zenbelor.karaokejanny

import java.util.Date

internal fun appendDiagnostic(model: MainViewModel, error: String) {
    try {
        // Past 512 KiB the file is emptied, not trimmed.
        if (model.diagnosticFile.length() > 512 * 1024) {
            model.diagnosticFile.writeText("")
        }
        model.diagnosticFile.appendText("${Date()}: ${error.replace('\n', ' ')}\n")
    } catch (e: Exception) {
    }
}
