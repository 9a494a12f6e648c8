/*
 * Exports a WAV master as WAV, MP3 or M4A, and deletes the output whenever export fails or leaves
 * it missing or empty. WAV is a plain byte copy, MP3 goes to a native encoder, and M4A feeds
 * PcmWavReader data through a MediaCodec AAC encoder into a MediaMuxer. The cancelled callback is
 * polled by the copy and AAC loops and handed to the native encoder; cancellation surfaces as an
 * IllegalStateException.
 */
package com.zenbelor.karaokejanny

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.IOException

object AudioExport {
    fun convert(
        master: File,
        output: File,
        format: ExportFormat,
        bitrate: Int,
        cancelled: () -> Boolean = { false }
    ) {
        // Opening the output truncates it, so a shared path would wipe the master before it is
        // read, and failure cleanup would then delete it.
        require(master.canonicalPath != output.canonicalPath)
        try {
            when (format) {
                ExportFormat.WAV -> master.inputStream().use { input ->
                    output.outputStream().use { destination ->
                        val buffer = ByteArray(1 shl 16)
                        while (true) {
                            // Cancellation is checked once per 64 KiB chunk.
                            if (cancelled()) throw IllegalStateException("Exportación cancelada.")
                            val read = input.read(buffer)
                            if (read < 0) break
                            destination.write(buffer, 0, read)
                        }
                    }
                }
                ExportFormat.MP3 -> try {
                    NativeMp3.encodeWav(master.absolutePath, output.absolutePath, bitrate) { cancelled() }
                } catch (error: LinkageError) {
                    throw IOException("El codificador MP3 no está incluido en esta compilación. Recompila con NDK y CMake.", error)
                }
                ExportFormat.M4A -> encodeAac(master, output, bitrate, cancelled)
            }
        } catch (error: Exception) {
            output.delete()
            throw error
        }
        // A run that ends without error can still leave nothing usable, so it is treated as a
        // failure too.
        if (!output.isFile || output.length() <= 0L) {
            output.delete()
            throw IllegalArgumentException("No se generó audio.")
        }
    }

    private fun encodeAac(master: File, output: File, bitrate: Int, cancelled: () -> Boolean) {
        PcmWavReader(master).use { source ->
            var codec: MediaCodec? = null
            var muxer: MediaMuxer? = null
            var started = false
            var track = -1
            try {
                val format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC,
                    source.sampleRate,
                    source.channels
                ).apply {
                    setInteger(
                        MediaFormat.KEY_AAC_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AACObjectLC
                    )
                    // The bitrate is taken in kbps: 128 becomes 128,000 bps.
                    setInteger(MediaFormat.KEY_BIT_RATE, bitrate * 1_000)
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384)
                }
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                codec.start()
                muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                var inputEnded = false
                var outputEnded = false
                var frames = 0L
                var firstPresentationUs: Long? = null
                val info = MediaCodec.BufferInfo()
                var lastActivityNs = System.nanoTime()
                // Input and output are pumped in one loop with 1 ms dequeue timeouts, so neither
                // side blocks the other.
                while (!outputEnded) {
                    if (cancelled()) throw IllegalStateException("Exportación cancelada.")
                    var activity = false
                    if (!inputEnded) {
                        val inputIndex = codec.dequeueInputBuffer(1_000)
                        if (inputIndex >= 0) {
                            val buffer = codec.getInputBuffer(inputIndex)
                                ?: throw IllegalStateException("Sin búfer AAC de entrada.")
                            buffer.clear()
                            // The returned count is queued as a byte length and divided by
                            // channels × 2 (16-bit samples) to advance frames: 4,096 stereo bytes
                            // add 1,024 frames.
                            val frameCount = source.read(buffer)
                            // Timestamps come from the frames queued so far: 44,100 frames at
                            // 44,100 Hz gives 1,000,000 µs.
                            val presentationUs = frames * 1_000_000L / source.sampleRate
                            // An empty read queues an end-of-stream buffer, after which no more
                            // input is dequeued.
                            if (frameCount == 0) {
                                codec.queueInputBuffer(inputIndex, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputEnded = true
                            } else {
                                codec.queueInputBuffer(inputIndex, 0, frameCount, presentationUs, 0)
                                frames += frameCount / (source.channels * 2)
                            }
                            activity = true
                        }
                    }
                    when (val outputIndex = codec.dequeueOutputBuffer(info, 1_000)) {
                        // The muxer can only add its track and start once the encoder reports its
                        // real output format; a second change is rejected because the started
                        // track cannot be altered.
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            if (started) throw IllegalStateException("El formato AAC cambió durante la exportación.")
                            track = muxer.addTrack(codec.outputFormat)
                            muxer.start()
                            started = true
                            activity = true
                        }
                        MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                        else -> if (outputIndex >= 0) {
                            try {
                                // Codec-config buffers are skipped because addTrack already took
                                // that data from the output format, and empty buffers carry
                                // nothing to write.
                                if (info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                    check(started)
                                    val buffer = codec.getOutputBuffer(outputIndex)
                                        ?: throw IllegalStateException("Sin búfer AAC de salida.")
                                    buffer.position(info.offset)
                                    buffer.limit(info.offset + info.size)
                                    // Times are rebased so the first written sample sits at 0: a
                                    // first time of 23,219 µs turns a later 46,439 µs into 23,220
                                    // µs.
                                    val first = firstPresentationUs ?: info.presentationTimeUs.also { firstPresentationUs = it }
                                    info.presentationTimeUs = (info.presentationTimeUs - first).coerceAtLeast(0L)
                                    muxer.writeSampleData(track, buffer, info)
                                }
                                // The end-of-stream flag is read even from skipped buffers, since
                                // the final buffer may be empty.
                                outputEnded = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                            } finally {
                                // Releasing in finally returns the buffer to the codec even if
                                // writing throws.
                                codec.releaseOutputBuffer(outputIndex, false)
                            }
                            activity = true
                        }
                    }
                    // Ticks with no input or output progress count toward a 15 s timeout;
                    // INFO_TRY_AGAIN_LATER is not progress.
                    if (activity) lastActivityNs = System.nanoTime()
                    else if (System.nanoTime() - lastActivityNs >= 15_000_000_000L) {
                        throw IllegalStateException("El codificador AAC dejó de responder.")
                    }
                }
                // Without queued frames or a started muxer the file would hold no audio, so this
                // throws and convert deletes the output.
                if (frames <= 0L || !started) throw IllegalArgumentException("No hay audio para exportar.")
                muxer.stop()
                // Already stopped; cleanup must not stop it again.
                started = false
            } finally {
                // Each cleanup call is wrapped on its own so that one failure neither skips the
                // rest nor replaces the original exception; stop is only attempted on a muxer that
                // started.
                if (started) muxer?.let { try { it.stop() } catch (_: Exception) {} }
                muxer?.let { try { it.release() } catch (_: Exception) {} }
                codec?.let { try { it.stop() } catch (_: Exception) {} }
                codec?.let { try { it.release() } catch (_: Exception) {} }
            }
        }
    }
}
