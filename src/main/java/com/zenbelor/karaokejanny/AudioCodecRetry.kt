/*
 * Runs an operation with up to four attempts, pausing 250, 600 and then 1,200 ms after transient
 * or recoverable MediaCodec errors.
 */
package com.zenbelor.karaokejanny

import android.media.MediaCodec
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

suspend fun <T> withAudioCodecRetry(operation: () -> T): T {
    val waits = longArrayOf(250L, 600L, 1_200L)
    for (attempt in 0..waits.size) {
        coroutineContext.ensureActive()
        try {
            return operation()
        } catch (error: MediaCodec.CodecException) {
            // The last attempt rethrows, so waits is never indexed past its end.
            if ((!error.isTransient && !error.isRecoverable) || attempt == waits.size) throw error
            delay(waits[attempt])
        }
    }
    error("Preparación de audio incompleta.")
}
