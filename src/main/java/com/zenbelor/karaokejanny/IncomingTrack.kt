/*
 * Pairs a received track's URI and display name with a token string.
 */
package com.zenbelor.karaokejanny

data class IncomingTrack(
    val token: String,
    val uri: String,
    val name: String,
)
