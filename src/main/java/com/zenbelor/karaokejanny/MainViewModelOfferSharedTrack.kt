package com.zenbelor.karaokejanny

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

// Oferta de instrumental recibida por "Compartir". Solo se anuncia en el estado;
// la importación queda pendiente de que el usuario la confirme.
internal suspend fun MainViewModel.offerSharedTrack(generation: Long, uri: Uri) {
    // Runs on IO; a newer share can arrive during this suspension, hence the generation check
    // after it.
    val name = withContext(Dispatchers.IO) { SharedTrackNameLoader(this@offerSharedTrack, uri).load() }
    // Si llegó un compartido más reciente mientras se leía el nombre, esta oferta se descarta.
    if (generation != sharedOfferGeneration) return
    // A fresh id per offer: sharing the same uri twice yields distinct offers.
    _state.update { current ->
        current.copy(
            incomingTrack = IncomingTrack(
                token = java.util.UUID.randomUUID().toString(),
                uri = uri.toString(),
                name = name),
            message = if (current.isRecording)
                "Instrumental recibida. Termina tu toma antes de importarla."
            else "Instrumental recibida. Confirma la importación para cargarla.")
    }
}
