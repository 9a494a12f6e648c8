/*
 * Launches MainActivity with native graphics, optionally sending the WAV named by -Dshare as an
 * audio share. It then idles, draws the whole window into a PNG, and prints the image path along
 * with the model's message and error, so the start screen can be inspected by hand.
 */
package com.zenbelor.karaokejanny

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.zenbelor.karaokejanny.stubs.PhoneStorageProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, the host that stands in for the phone:
 * `mvn -q test -Dtest=Start [-Dshare=song.wav] [-Dscreen=target/pantalla.png]`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        PhoneStorageProvider.install()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // The share is added only when the property is not blank, and a relative path is made
        // absolute for the file URI.
        System.getProperty("share")?.takeIf { it.isNotBlank() }?.let {
            intent.setAction(Intent.ACTION_SEND).setType("audio/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(it).absoluteFile))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Forty rounds of idling with 50 ms sleeps, about 2 s, let background work post its
        // results before the screen is drawn.
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        val view = activity.window.decorView.rootView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        // Without -Dscreen the image goes to target/pantalla.png.
        val file = File(System.getProperty("screen") ?: "target/pantalla.png")
        file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val state = ViewModelProvider(activity)[MainViewModel::class.java].state.value
        println("Pantalla: ${file.absolutePath}")
        println("Mensaje: ${state.message}")
        println("Error: ${state.error}")
    }
}
