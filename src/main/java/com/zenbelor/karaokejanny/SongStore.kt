/*
 * Stores the saved songs as a JSON array in an AtomicFile under the app's private files directory.
 * read keeps only entries whose files exist inside that directory and returns them newest first.
 * write rejects any song whose paths point outside it, then replaces the whole index in one atomic
 * commit.
 */
package com.zenbelor.karaokejanny

import android.content.Context
import android.util.AtomicFile

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

class SongStore(context: Context) {
    internal val root = File(context.filesDir, "interpretaciones").apply { mkdirs() }
    private val index = AtomicFile(File(root, "canciones.json"))

    fun read(): List<SavedSong> {
        if (!index.baseFile.exists()) return emptyList()
        val raw = index.openRead().use { stream ->
            // Refuse to load an index larger than 8 MiB
            require(index.baseFile.length() <= 8388608L) { "Índice de canciones demasiado grande." }
            stream.bufferedReader(Charsets.UTF_8).readText()
        }
        val array = JSONArray(raw); val songs = mutableListOf<SavedSong>()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val path = item.getString("path"); val master = item.getString("masterPath")
            // Entries with missing files or paths outside root are skipped instead of failing the
            // whole read.
            if (owned(path) && owned(master) && File(path).isFile && File(master).isFile)
                songs += SavedSong(
                    item.getString("id"), item.getString("title"), path, master,
                    ExportFormat.fromName(item.optString("format")).name, item.optLong("createdAt"),
                    item.optString("externalUri").ifBlank { null }
                )
        }
        return songs.sortedByDescending { it.createdAt }
    }

    fun write(songs: List<SavedSong>) {
        val array = JSONArray()
        songs.forEach { song ->
            require(owned(song.path) && owned(song.masterPath))
            array.put(
                JSONObject()
                    .put("id", song.id).put("title", song.title).put("path", song.path)
                    .put("masterPath", song.masterPath).put("format", song.format)
                    .put("createdAt", song.createdAt).put("externalUri", song.externalUri ?: "")
            )
        }
        val out = index.startWrite()
        // Any failure discards the partial write, leaving the previous index in place.
        try { out.write(array.toString().toByteArray(Charsets.UTF_8)); index.finishWrite(out) }
        catch (error: Exception) { index.failWrite(out); throw error }
    }

    /**
     * Canonical paths resolve ".." and symlinks. The trailing separator stops a sibling such as
     * "interpretaciones2" from matching, and root itself never counts as owned.
     */
    private fun owned(path: String) =
        File(path).canonicalPath.startsWith(root.canonicalPath + File.separator)
}
