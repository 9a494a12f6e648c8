/*
 * Decodes the first audio track of a content URI into a stereo PCM16 WAV file at PcmEditor.RATE.
 * MediaExtractor feeds compressed samples to a MediaCodec decoder. The decoder's 16-bit output is
 * folded to two channels, resampled by linear interpolation and written in blocks after a 44-byte
 * placeholder. The header goes last because it needs the final frame count. Any failure or
 * cancellation deletes the partial file and rethrows, and the codec and extractor are released in
 * finally.
 */
package com.zenbelor.karaokejanny

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteOrder

/** Decodifica cualquier audio del teléfono al WAV PCM16 estéreo de 44100 Hz del estudio. */
object WavMixer {
    fun writeHeader(output: RandomAccessFile, frames: Long) = PcmEditor.header(output, frames)

    fun decodeToWav(context: Context, uri: Uri, output: File, cancelled: () -> Boolean) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(context, uri, null)
            // Takes the first track whose MIME type starts with audio/; a file with none fails
            // before the output is opened.
            val index = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IllegalArgumentException("El archivo no contiene una pista de audio compatible.")
            extractor.selectTrack(index)
            val format = extractor.getTrackFormat(index)
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(format, null, null, 0)
            codec.start()
            RandomAccessFile(output, "rw").use { out ->
                out.setLength(0); out.write(ByteArray(44))
                // 16 384 is a multiple of the 4 bytes in a stereo PCM16 frame, so the flush in
                // emit never splits a frame across blocks.
                val block = ByteArray(16_384); var used = 0; var frames = 0L
                // Linear interpolation: nextFrame is the source position of the next output frame.
                var nextFrame = 0.0; var sourceFrame = 0L; var previousLeft = 0f; var previousRight = 0f
                fun emit(left: Float, right: Float) {
                    if (used == block.size) { out.write(block); used = 0 }
                    val l = AudioMath.pcm16(left).toInt(); val r = AudioMath.pcm16(right).toInt()
                    block[used] = l.toByte(); block[used + 1] = (l shr 8).toByte()
                    block[used + 2] = r.toByte(); block[used + 3] = (r shr 8).toByte()
                    used += 4; frames++
                }
                val info = MediaCodec.BufferInfo()
                var inputEnded = false; var outputEnded = false
                while (!outputEnded) {
                    // Checked once per loop pass; the exception is caught below, which deletes the
                    // partial file.
                    if (cancelled()) throw IllegalStateException("Decodificación cancelada.")
                    if (!inputEnded) {
                        val inputIndex = codec.dequeueInputBuffer(10_000)
                        if (inputIndex >= 0) {
                            val buffer = codec.getInputBuffer(inputIndex)!!
                            buffer.clear()
                            val size = extractor.readSampleData(buffer, 0)
                            if (size < 0) {
                                // A negative size means the track is exhausted; an empty buffer
                                // flagged end of stream tells the decoder to drain.
                                codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputEnded = true
                            } else {
                                codec.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime.coerceAtLeast(0L), 0)
                                extractor.advance()
                            }
                        }
                    }
                    val outputIndex = codec.dequeueOutputBuffer(info, 10_000)
                    // The decoder's real output rate and channel count can differ from the track
                    // format, so later buffers use these values; other negative indices just loop
                    // again.
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        rate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    } else if (outputIndex >= 0) {
                        val samples = codec.getOutputBuffer(outputIndex)!!.order(ByteOrder.LITTLE_ENDIAN)
                        samples.position(info.offset); samples.limit(info.offset + info.size)
                        val pcm = samples.asShortBuffer()
                        // Source frames per output frame, recomputed per buffer so a format change
                        // takes effect; a source at half of PcmEditor.RATE gives 0.5.
                        val step = rate / PcmEditor.RATE.toDouble()
                        // Mono is copied to both sides; channels past the second are dropped.
                        while (pcm.remaining() >= channels) {
                            val left = pcm.get() / 32768f
                            val right = if (channels > 1) pcm.get() / 32768f else left
                            repeat(channels - 2) { pcm.get() }
                            // nextFrame lies in (sourceFrame − 1, sourceFrame], so fraction in (0,
                            // 1] blends the previous frame toward this one. With step 0.5 and
                            // frames s0, s1: s0 emits s0 (fraction 1); s1 emits their midpoint
                            // (nextFrame 0.5) then s1 (nextFrame 1.0). With step 1 each frame is
                            // copied once.
                            while (nextFrame <= sourceFrame) {
                                val fraction = (nextFrame - (sourceFrame - 1)).toFloat()
                                emit(previousLeft + (left - previousLeft) * fraction, previousRight + (right - previousRight) * fraction)
                                nextFrame += step
                            }
                            previousLeft = left; previousRight = right; sourceFrame++
                        }
                        // The loop ends only after the buffer carrying the end-of-stream flag has
                        // been converted.
                        outputEnded = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                        codec.releaseOutputBuffer(outputIndex, false)
                    }
                }
                out.write(block, 0, used)
                // Input that yields no frames fails here and, through the catch, leaves no file.
                require(frames > 0L) { "No se pudo decodificar audio." }
                writeHeader(out, frames)
            }
        } catch (error: Exception) {
            output.delete()
            throw error
        } finally {
            // stop can throw when the codec never reached the started state; it is swallowed so
            // release and extractor.release still run.
            codec?.let { try { it.stop() } catch (_: Exception) {}; it.release() }
            extractor.release()
        }
    }
}
