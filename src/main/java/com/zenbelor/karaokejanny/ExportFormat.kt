/*
 * Lists the audio formats offered for export, each with a display label, file extension and MIME
 * type.
 */
package com.zenbelor.karaokejanny

enum class ExportFormat(
    val label: String,
    val extension: String,
    val mime: String,
) {
    WAV("WAV sin compresión", "wav", "audio/wav"),
    M4A("M4A con AAC", "m4a", "audio/mp4"),
    MP3("MP3", "mp3", "audio/mpeg");

    companion object {
        /**
         * Matches only the exact constant name, so "wav" in lower case or an empty string yields
         * M4A.
         */
        fun fromName(name: String): ExportFormat = entries.firstOrNull { it.name == name } ?: M4A
    }
}
