/*
 * Record of one saved song, kept as one entry in SongStore's JSON index.
 */
package com.zenbelor.karaokejanny

data class SavedSong(
    val id: String, val title: String, val path: String,
    val masterPath: String, val format: String, val createdAt: Long,
    val externalUri: String? = null,
)
