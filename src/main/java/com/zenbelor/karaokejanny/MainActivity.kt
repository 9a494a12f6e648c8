/*
 * Hosts the Compose karaoke screen and forwards audio shared or opened from other apps to the view
 * model. Both the launch intent and later intents pass through handleSharedAudio, which offers any
 * URI and then strips the share from that intent.
 */
package com.zenbelor.karaokejanny

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    private lateinit var viewModel: MainViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Comes from the activity's ViewModelProvider, so it survives configuration changes and
        // exists before the first intent is handled.
        viewModel = ViewModelProvider(this)[MainViewModel::class.java]
        handleSharedAudio(intent)
        setContent {
            KaraokeJannyTheme {
                KaraokeJannyScreen(viewModel)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newer intent, which is then cleaned
        // the same way.
        setIntent(intent)
        handleSharedAudio(intent)
    }

    private fun handleSharedAudio(source: Intent) {
        try {
            SharedAudioIntent.uri(source)?.let(viewModel::offerSharedTrack)
        } catch (error: Exception) {
            // A failure reading the share shows as an error message instead of crashing, with a
            // Spanish fallback when the message is null.
            viewModel.showError(error.message ?: "No se pudo recibir la instrumental.")
        }
        // Resetting the action and removing the stream and clip data keeps this same intent from
        // reading as a share again.
        if (source.action == Intent.ACTION_SEND || source.action == Intent.ACTION_VIEW) {
            source.action = Intent.ACTION_MAIN
            source.removeExtra(Intent.EXTRA_STREAM)
            source.clipData = null
        }
    }
}
