/*
 * Mixes a music WAV and a voice WAV frame by frame into interleaved 16-bit stereo, applying the
 * phrase repeats and time-ranged effect settings of a StudioPlan. read fills a caller buffer
 * starting at a given frame. render calls read repeatedly in 1024-frame chunks, streams the
 * samples into a file, and writes the WAV header last. Each repeat has its own StudioPcm reader on
 * the voice file, so its block cache stays apart from the main voice reader. Repeat readers are
 * created lazily in read and released in close.
 */
package com.zenbelor.karaokejanny

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Motor principal de la mezcla. */
class StudioAudio(musicFile: File, private val voiceFile: File) : Closeable {
    private val music = StudioPcm(musicFile)
    /**
     * If opening the voice file throws, the music reader is closed before rethrowing, so the
     * half-built object holds no open file.
     */
    private val voice = try { StudioPcm(voiceFile) } catch (error: Exception) { music.close(); throw error }
    /**
     * Keyed by repeat id. Entries are added and closed in read according to the current plan.
     */
    private val repeatReaders = mutableMapOf<Long, StudioPcm>()
    private var dsp = VoiceDsp(); private var musicDsp = VoiceDsp()
    /**
     * Integer division truncates these durations to whole milliseconds.
     */
    val musicMs = music.frames * 1000 / PcmEditor.RATE
    val voiceMs = voice.frames * 1000 / PcmEditor.RATE
    fun reset() { dsp = VoiceDsp(); musicDsp = VoiceDsp() }
    /**
     * Converts plan.lengthMs back to frames. With voiceOnly, the music length is passed as 0 so it
     * does not count toward the length.
     */
    fun length(plan: StudioPlan, voiceOnly: Boolean = false) = plan.lengthMs(if (voiceOnly) 0L else musicMs, voiceMs) * PcmEditor.RATE / 1000

    fun read(start: Long, output: ShortArray, frames: Int, plan: StudioPlan, voiceOnly: Boolean = false, musicOnly: Boolean = false): Int {
        // Closes and drops readers whose repeat id no longer appears in the plan.
        repeatReaders.keys.filter { id -> plan.repeats.none { it.id == id } }.forEach { repeatReaders.remove(it)?.close() }
        plan.repeats.forEach { repeatReaders.getOrPut(it.id) { StudioPcm(voiceFile) } }
        // Clamps the output to the frames left. For example, total 1000, start 900 and 1024
        // requested gives 100, and a start at or past the end gives 0, which render treats as the
        // end.
        val totalFrames = length(plan, voiceOnly); val available = minOf(frames.toLong(), (totalFrames - start).coerceAtLeast(0)).toInt()
        // MIN_VALUE differs from every id used here, including the -1 "no region" value, so the
        // first frame always refetches settings.
        var envelopeId = Long.MIN_VALUE; var musicEnvelopeId = Long.MIN_VALUE
        var musicSettings = plan.musicSettings(start * 1000 / PcmEditor.RATE)
        var fx = plan.settings(start * 1000 / PcmEditor.RATE, musicOnly, voiceOnly)
        repeat(available) { index ->
            val atFrame = start + index
            val atMs = atFrame * 1000 / PcmEditor.RATE
            // Where "Voz" regions overlap, the last one in the list wins. Settings are refetched
            // only when the winning id changes, not on every frame.
            val activeId = plan.regions.lastOrNull { it.target == "Voz" && atMs >= it.startMs && atMs < it.endMs }?.id ?: -1L
            if (activeId != envelopeId) { fx = plan.settings(atMs, musicOnly, voiceOnly); envelopeId = activeId }
            var left = voice.sample(atFrame, 0); var right = voice.sample(atFrame, 1)
            plan.repeats.forEach { phrase ->
                val phraseLength = (phrase.endMs - phrase.startMs) * PcmEditor.RATE / 1000
                // Elapsed is the number of frames since the repeat's insertion point at atMs.
                val elapsed = atFrame - phrase.atMs * PcmEditor.RATE / 1000
                // The phrase plays count times back to back from atMs. A zero-length phrase is
                // skipped, which also keeps the modulo below from dividing by zero.
                if (phraseLength > 0 && elapsed >= 0 && elapsed < phraseLength * phrase.count) {
                    val source = phrase.startMs * PcmEditor.RATE / 1000 + elapsed % phraseLength
                    val local = elapsed % phraseLength
                    // Fundido de 220 frames en los bordes de cada repetición
                    val edge = minOf(1f, minOf(local / 220f, (phraseLength - 1 - local) / 220f)).coerceAtLeast(0f)
                    // Repeats are added onto the voice sample, scaled by level, with no clamping
                    // at this point.
                    left += repeatReaders.getValue(phrase.id).sample(source, 0) * phrase.level * edge
                    right += repeatReaders.getValue(phrase.id).sample(source, 1) * phrase.level * edge
                }
            }
            val musicEnvelope = plan.regions.lastOrNull { it.target == "Pista" && atMs >= it.startMs && atMs < it.endMs }?.id ?: -1L
            if (musicEnvelope != musicEnvelopeId) { musicSettings = plan.musicSettings(atMs); musicEnvelopeId = musicEnvelope }
            // In voice-only mode the processor receives silence as its music input.
            if (voiceOnly) {
                dsp.process(0f, 0f, left, right, fx)
            } else {
                // Music goes through its own processor first, and that output becomes the music
                // input of the voice processor.
                musicDsp.process(0f, 0f, music.sample(atFrame, 0), music.sample(atFrame, 1), musicSettings)
                dsp.process(musicDsp.left, musicDsp.right, left, right, fx)
            }
            // Output is interleaved as L,R per frame, so the buffer needs at least 2 × frames
            // shorts.
            output[index * 2] = AudioMath.pcm16(dsp.left); output[index * 2 + 1] = AudioMath.pcm16(dsp.right)
        }
        return available
    }

    fun render(file: File, plan: StudioPlan, voiceOnly: Boolean = false, cancelled: () -> Boolean) {
        val totalFrames = length(plan, voiceOnly)
        // Rejects mixes longer than 30 minutes of frames before any file is touched.
        require(totalFrames <= 30L * 60 * PcmEditor.RATE) { "La mezcla con repeticiones y colas supera 30 minutos." }
        // Fresh processors give every render the same starting point, whatever previews ran
        // before.
        reset()
        // Any exception, including cancellation, deletes the partial file and rethrows.
        try {
            RandomAccessFile(file, "rw").use { output ->
                output.setLength(0); output.write(ByteArray(44)); val frames = ShortArray(2048)
                val bytes = ByteBuffer.allocate(frames.size * 2).order(ByteOrder.LITTLE_ENDIAN); var written = 0L
                while (true) {
                    if (cancelled()) throw IllegalStateException("Mezcla cancelada.")
                    // frames.size / 2 asks for 1024 stereo frames per pass. A count of 0 ends the
                    // loop.
                    val count = read(written, frames, frames.size / 2, plan, voiceOnly); if (count == 0) break
                    // Each frame takes 4 little-endian bytes. written is counted in frames and is
                    // also the next start frame.
                    bytes.clear(); for (index in 0 until count * 2) bytes.putShort(frames[index]); output.write(bytes.array(), 0, count * 4); written += count
                }
                // An empty mix fails this require, and the catch then deletes the file.
                require(written > 0L); WavMixer.writeHeader(output, written)
            }
        } catch (error: Exception) { file.delete(); throw error }
    }

    /**
     * Clears the map after closing so the readers are not closed twice.
     */
    override fun close() { music.close(); voice.close(); repeatReaders.values.forEach { it.close() }; repeatReaders.clear() }
}
