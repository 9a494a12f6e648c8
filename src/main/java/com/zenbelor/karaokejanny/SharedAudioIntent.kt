/*
 * Pulls the single audio file URI out of an incoming share or open Intent. Other actions yield
 * null, and unusable content throws IllegalArgumentException carrying a Spanish message for the
 * user.
 */
package com.zenbelor.karaokejanny

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri

import androidx.core.content.IntentCompat

object SharedAudioIntent {
    fun uri(intent: Intent): Uri? {
        val isShare = intent.action == Intent.ACTION_SEND
        val isOpen = intent.action == Intent.ACTION_VIEW
        if (!isShare && !isOpen) return null
        // Several clip items fail here, even when EXTRA_STREAM holds a single URI.
        require((intent.clipData?.itemCount ?: 0) <= 1) { "Comparte una sola instrumental cada vez." }
        val shared = when {
            isOpen -> intent.data
            else -> IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                ?: intent.clipData?.takeIf { it.itemCount == 1 }?.getItemAt(0)?.uri
        }
        require(shared != null) { "La aplicación no entregó un archivo de audio. Descárgalo y vuelve a compartirlo." }
        // Only content and file URIs pass, so web links and other schemes are refused.
        require(shared.scheme == ContentResolver.SCHEME_CONTENT || shared.scheme == ContentResolver.SCHEME_FILE) {
            "Comparte el archivo descargado, no un enlace."
        }
        return shared
    }
}
