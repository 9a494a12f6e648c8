/*
 * Runs on the plain JVM. master() renders a tone with a silent 0.1 s voice into a WAV through
 * StudioAudio, and AudioExport.convert turns it into MP3.
 */
package com.zenbelor.karaokejanny

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class Mp3ExportTest {
    @get:Rule val dir = TemporaryFolder()

    private fun master(seconds: Double) = dir.newFile("master.wav").also { out ->
        StudioAudio(tone(dir.newFile("m.wav"), seconds), tone(dir.newFile("v.wav"), 0.1, level = 0.0))
            .use { it.render(out, StudioPlan(VoiceTrackState())) { false } }
    }

    @Test
    fun mp3StartsWithAnMpegFrameAndMatchesItsBitrate() {
        val mp3 = File(dir.root, "out.mp3")
        AudioExport.convert(master(3.0), mp3, ExportFormat.MP3, 128)
        val bytes = mp3.readBytes()
        var at = 0
        // Skips an ID3v2 tag: 10 header bytes plus a size held in bytes 6 to 9, at 7 bits per
        // byte.
        if (String(bytes, 0, 3) == "ID3") at = 10 + bytes.slice(6..9).fold(0) { s, b -> s * 128 + (b.toInt() and 127) }
        assertEquals(0xFF, bytes[at].toInt() and 0xFF)
        assertEquals(0xE0, bytes[at + 1].toInt() and 0xE0)
        // 3 s at 128 kbit/s is 48 000 bytes; the file must be within 10% of that.
        val expected = 3.0 * 128_000 / 8
        assertEquals(expected, bytes.size.toDouble(), expected * 0.1)
    }

    @Test
    fun cancelledMp3ExportLeavesNoFile() {
        val mp3 = File(dir.root, "out.mp3")
        // A cancel lambda that returns true makes convert fail.
        assertTrue(runCatching { AudioExport.convert(master(1.0), mp3, ExportFormat.MP3, 128) { true } }.isFailure)
        assertFalse(mp3.exists())
    }
}
