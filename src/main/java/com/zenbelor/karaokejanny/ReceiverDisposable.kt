/*
 * Serves as a Compose DisposableEffect result that, on disposal, detaches a lifecycle observer and
 * unregisters a broadcast receiver.
 */
package com.zenbelor.karaokejanny

import android.app.Application
import android.content.BroadcastReceiver
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ReceiverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val context: Application,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {

    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // Android throws IllegalArgumentException if this receiver is not currently registered on
        // this context.
        context.unregisterReceiver(receiver)
    }
}
