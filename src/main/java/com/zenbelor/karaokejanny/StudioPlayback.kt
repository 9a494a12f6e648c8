/*
 * Streams mixed PCM from a StudioAudio source to a stereo 16-bit AudioTrack on a dedicated worker
 * thread. Callers only set volatile flags (play, pause, duck, range end) and post seeks through an
 * atomic slot. The worker loop picks these up, reads blocks with audio.read, writes them without
 * blocking and reports position about every 100 ms. The worker owns the track and the audio source
 * and releases both when it exits.
 */
package com.zenbelor.karaokejanny

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import java.io.Closeable
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min

class StudioPlayback(
    private val audio: StudioAudio,
    private val plan: () -> StudioPlan,
    private val voiceOnly: Boolean,
    private val musicOnly: Boolean = false,
    private val position: (Long, Long, Boolean) -> Unit,
    private val failure: (String) -> Unit
) : Closeable {
    @Volatile private var closed = false
    @Volatile private var playing = false
    @Volatile var positionMs = 0L
        private set
    @Volatile var rangeEndMs: Long? = null
    /**
     * Pending seek in milliseconds, or -1 when there is none; starting at 0 makes the worker's
     * first pass seek to the start and report an initial position.
     */
    private val seekRequest = AtomicLong(0L)
    @Volatile var duck = 1f
    private val format = AudioFormat.Builder()
        .setSampleRate(PcmEditor.RATE)
        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
        .build()
    private val minimum = AudioTrack.getMinBufferSize(
        PcmEditor.RATE,
        AudioFormat.CHANNEL_OUT_STEREO,
        AudioFormat.ENCODING_PCM_16BIT
    )
    private val track = AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        .setAudioFormat(format)
        .setTransferMode(AudioTrack.MODE_STREAM)
        .setBufferSizeInBytes(max(4096, minimum)).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
        }.build()
    /**
     * Declared after track so that the thread starts only once the format and track are built.
     */
    private val worker = Thread({ run() }, "Janny-Studio").also { it.start() }

    val isPlaying get() = playing
    fun play() { playing = true }
    fun pause() { playing = false }
    fun seek(ms: Long) { seekRequest.set(ms.coerceAtLeast(0L)) }

    private fun run() {
        val buffer = ShortArray(1024)
        var lastNotice = 0L
        var blockFrames = 0; var blockOffset = 0; var frame = 0L; var playbackOrigin = 0L
        fun notify(isPlaying: Boolean) = position(positionMs, audio.length(plan(), voiceOnly) * 1000L / PcmEditor.RATE, isPlaying)
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)
            if (minimum <= 0 || track.state != AudioTrack.STATE_INITIALIZED) throw IllegalStateException("Salida de audio no disponible.")
            while (!closed) {
                // getAndSet consumes the request so each seek is applied once; a newer seek
                // overwrites one not yet taken.
                val requested = seekRequest.getAndSet(-1L)
                if (requested >= 0) {
                    track.pause()
                    track.flush()
                    audio.reset()
                    // Milliseconds become frames, clamped to the mix length; at a rate of 44100,
                    // for instance, 1500 ms maps to frame 66150.
                    frame = min(requested * PcmEditor.RATE / 1000, audio.length(plan(), voiceOnly))
                    // flush resets the playback head to zero, so the heard position is counted
                    // from this origin.
                    playbackOrigin = frame
                    blockFrames = 0; blockOffset = 0; positionMs = frame * 1000 / PcmEditor.RATE; notify(playing)
                }
                if (!playing) { if (track.playState == AudioTrack.PLAYSTATE_PLAYING) track.pause(); Thread.sleep(8L); continue }
                if (track.playState != AudioTrack.PLAYSTATE_PLAYING) track.play()
                track.setVolume(duck)
                if (blockFrames == 0) {
                    val stopAt = rangeEndMs?.let { (it * PcmEditor.RATE / 1000L) }
                    // Up to 512 stereo frames (two shorts each) per block, cut short at the range
                    // end; past it, 0 frames are requested.
                    val wanted = if (stopAt == null) buffer.size / 2 else min(buffer.size / 2L, (stopAt - frame).coerceAtLeast(0)).toInt()
                    blockFrames = audio.read(frame, buffer, wanted, plan(), voiceOnly, musicOnly)
                    blockOffset = 0
                }
                // The playback head is an unsigned 32-bit frame counter since the last flush
                val playbackFrames = track.playbackHeadPosition.toLong() and 0xFFFFFFFFL
                val played = playbackOrigin + playbackFrames
                positionMs = played * 1000 / PcmEditor.RATE
                if (System.nanoTime() - lastNotice > 100_000_000L) { notify(true); lastNotice = System.nanoTime() }
                if (blockFrames == 0) {
                    // No more data, so wait until the head reaches the last queued frame, letting
                    // buffered audio finish before playback is marked stopped.
                    if (played >= frame) { playing = false; track.pause(); notify(false) } else Thread.sleep(5L)
                    continue
                }
                // Counts are in shorts; a non-blocking write may take only part, and blockOffset
                // keeps the remainder for the next pass.
                val written = track.write(buffer, blockOffset, blockFrames * 2 - blockOffset, AudioTrack.WRITE_NON_BLOCKING)
                if (written < 0) throw IllegalStateException("Falló la salida de audio ($written).")
                blockOffset += written
                if (blockOffset == blockFrames * 2) { frame += blockFrames; blockFrames = 0 }
                if (written == 0) Thread.sleep(5L)
            }
        } catch (interrupted: InterruptedException) {
        } catch (error: Exception) { if (!closed) failure(error.message ?: "Error de reproducción")
        } finally {
        // Runs on every exit, so the track is released and the audio closed on the worker thread
        // rather than by close().
        playing = false
            try { track.pause(); track.flush(); track.release() } catch (ignored: Exception) {}
            audio.close()
        }
    }

    /**
     * Only signals the worker; the interrupt breaks its sleeps.
     */
    override fun close() { closed = true; playing = false; worker.interrupt() }
}
