/*
 * Opens a RIFF/WAVE file and walks its chunks in the constructor, accepting only a format chunk
 * that is uncompressed 16-bit stereo PCM at PcmEditor.RATE. The constructor stops at the start of
 * the data chunk's payload and records its length. Callers then pull whole 4-byte frames with read
 * until it returns 0, and must close the reader. If header parsing throws, the file is closed
 * before the exception propagates.
 */
package com.zenbelor.karaokejanny

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

class PcmWavReader(file: File) : Closeable {
    private val input = RandomAccessFile(file, "r")
    /**
     * Bytes of the data chunk not yet returned; init sets it and read decrements it.
     */
    private var remaining = 0L
    val sampleRate: Int
    val channels: Int

    init {
        try {
            val header = ByteArray(12)
            input.readFully(header)
            require(String(header, 0, 4, Charsets.US_ASCII) == "RIFF" && String(header, 8, 4, Charsets.US_ASCII) == "WAVE") { "No es un WAV." }
            var foundData = false
            var fmtSampleRate = 0
            var fmtChannels = 0
            // Scanning ends when fewer than 8 bytes are left for another chunk header.
            while (input.filePointer + 8L <= input.length()) {
                val chunkHeader = ByteArray(8)
                input.readFully(chunkHeader)
                val id = String(chunkHeader, 0, 4, Charsets.US_ASCII)
                // Chunk size is an unsigned 32-bit little-endian value.
                val sizeLong = ByteBuffer.wrap(chunkHeader, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xffffffffL
                val payloadStart = input.filePointer
                // Rejects any chunk that claims more bytes than the file holds, before its payload
                // is read or skipped.
                require(payloadStart + sizeLong <= input.length()) { "WAV truncado." }
                if (id == "fmt ") {
                    // Only the first 16 bytes are parsed; extension bytes are skipped by the seek
                    // at the end of the loop.
                    require(sizeLong in 16L..65_536L)
                    val fmt = ByteArray(16)
                    input.readFully(fmt)
                    val b = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN)
                    // Format tag 1 is uncompressed PCM.
                    require(b.short.toInt() == 1)
                    val channels = b.short.toInt()
                    val sampleRate = b.int
                    // Byte rate is skipped; block align and bit depth are enough to validate the
                    // frame layout.
                    b.int
                    val blockAlign = b.short.toInt()
                    val bits = b.short.toInt()
                    require(channels == 2 && sampleRate == PcmEditor.RATE && bits == 16 && blockAlign == 4) {
                        "Se requiere PCM16 estéreo de 44100 Hz."
                    }
                    fmtChannels = channels
                    fmtSampleRate = sampleRate
                } else if (id == "data") {
                    // The data chunk must come after fmt, be non-empty and hold whole frames.
                    require(fmtChannels != 0 && sizeLong > 0L && sizeLong % 4L == 0L)
                    remaining = sizeLong
                    foundData = true
                    // Breaking here leaves the file pointer at the first PCM byte, which is where
                    // read starts.
                    break
                }
                // Chunks are padded to even length, so a 5-byte chunk advances 6 bytes.
                input.seek(payloadStart + sizeLong + (sizeLong and 1L))
            }
            require(foundData) { "Falta audio WAV." }
            sampleRate = fmtSampleRate
            channels = fmtChannels
        } catch (e: Exception) { input.close(); throw e }
    }

    fun read(buffer: ByteBuffer): Int {
        val frameBytes = 4
        // Reads whole frames only: with 10 bytes of buffer space and 100 bytes left, 10/4*4 gives
        // 8 bytes.
        val wanted = minOf(remaining, (buffer.remaining() / frameBytes * frameBytes).toLong()).toInt()
        // Fails instead of returning 0 when the buffer has room for no whole frame, because 0
        // signals end of data.
        require(wanted > 0 || remaining == 0L) { "Búfer PCM demasiado pequeño." }
        if (wanted == 0) return 0
        val bytes = ByteArray(wanted)
        input.readFully(bytes)
        buffer.put(bytes)
        remaining -= wanted
        return wanted
    }

    override fun close() = input.close()
}
