package com.zenbelor.karaokejanny

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Each test is a new app process on the phone; Robolectric keeps the view model factory's static
 * instance, and with it an earlier test's Application, unless it is cleared.
 */
class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}

/** Writes a 16-bit PCM WAV holding a sine tone. */
fun tone(file: File, seconds: Double, hz: Double = 440.0, rate: Int = 44_100, channels: Int = 2, level: Double = 0.5): File {
    val frames = (seconds * rate).toInt()
    val data = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
    repeat(frames) { i -> val s = (sin(2 * PI * hz * i / rate) * level * 32767).toInt().toShort(); repeat(channels) { data.putShort(s) } }
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
    header.put("RIFF".toByteArray()).putInt(36 + data.capacity()).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1)
        .putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
        .put("data".toByteArray()).putInt(data.capacity())
    file.parentFile?.mkdirs()
    file.outputStream().use { it.write(header.array()); it.write(data.array()) }
    return file
}

/** The samples of a 44-byte-header WAV, interleaved. */
fun samples(file: File): ShortArray = RandomAccessFile(file, "r").use { input ->
    val bytes = ByteArray((input.length() - 44).toInt()); input.seek(44); input.readFully(bytes)
    ShortArray(bytes.size / 2).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
}

fun rms(samples: ShortArray, from: Int = 0, to: Int = samples.size): Double =
    sqrt((from until to).sumOf { samples[it].toDouble() * samples[it] } / (to - from).coerceAtLeast(1))

/** Idles the main looper until the condition holds, as the phone's main thread would run. */
fun until(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("Condición no cumplida a tiempo")
}

fun share(file: File): Intent = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND)
    .setType("audio/wav").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))

fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> = ActivityScenario.launch(intent)

val ActivityScenario<MainActivity>.model: MainViewModel
    get() { lateinit var model: MainViewModel; onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }; return model }

/** Shares a WAV to the model as MainActivity does, imports it and waits for the studio. */
fun MainViewModel.importTrack(file: File) {
    offerSharedTrack(Uri.fromFile(file))
    until { state.value.incomingTrack != null }
    importSharedTrack()
    until { state.value.track.durationMs > 0 && !state.value.isStudioPreparing }
}
