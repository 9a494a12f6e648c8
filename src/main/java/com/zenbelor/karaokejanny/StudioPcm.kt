/*
 * Reads 16-bit stereo samples by frame, caching one 4096-frame block aligned to multiples of 4096
 * and rereading only when a request falls outside it. Frames out of range return 0.
 */
package com.zenbelor.karaokejanny

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile

// PCM estéreo de 16 bits tras una cabecera WAV de 44 bytes
class StudioPcm(file: File) : Closeable {
    private val input = RandomAccessFile(file, "r")
    val frames = ((input.length() - 44) / 4L).coerceAtLeast(0L)
    private val bytes = ByteArray(16_384); private var first = -1L; private var count = 0

    fun sample(frame: Long, channel: Int): Float {
        if (frame !in 0 until frames) return 0f
        if (frame < first || frame >= first + count) {
            first = frame / 4096 * 4096; input.seek(44 + first * 4)
            count = (input.read(bytes) / 4).coerceAtLeast(0)
        }
        val index = ((frame - first) * 4 + channel * 2).toInt()
        // Combines two little-endian bytes into a signed short and divides by 32768, giving values
        // from -1 up to just below 1.
        return ((bytes[index].toInt() and 255) or (bytes[index + 1].toInt() shl 8)).toShort() / 32768f
    }
    override fun close() = input.close()
}
