/*
 * Immutable value pairing a token with a file path and MIME type.
 */
package com.zenbelor.karaokejanny

data class ShareRequest(val token: String, val path: String, val mime: String)
