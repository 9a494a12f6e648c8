/*
 * Holds a copied clip's file path, its length in milliseconds and an origin string.
 */
package com.zenbelor.karaokejanny

data class EditorClipboard(
    val path: String,
    val durationMs: Long,
    val origin: String,
)
