/*
 * Builds the one Compose screen for the karaoke studio: it collects `MainViewModel.state` and
 * draws each part of that state as a card section. Every user action goes back to the view model,
 * either through a named method or through `viewModel.set` with a copy of the state, and the view
 * model then emits a new state that recomposes the screen. Platform work is wired once at the top
 * and handed to the sections as callbacks: the microphone permission request, the document and
 * folder pickers, the share chooser, and pausing on lifecycle stop or headphone unplug. The small
 * private composables at the bottom give all sections the same card, button row, chip row,
 * checkbox row, slider and removable-item layout.
 */
package com.zenbelor.karaokejanny

import android.Manifest
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File

/**
 * Minutes are not folded into hours, and seconds are zero-padded: 3_725_000 ms gives 3_725_000 /
 * 60_000 = 62 minutes and 3_725 % 60 = 5 seconds, shown as "62:05".
 */
private fun time(ms: Long) = "%d:%02d".format(ms / 60_000, ms / 1_000 % 60)

/**
 * Takes the view model from the caller and keeps no audio state of its own; the only local state
 * is the pending picker action and the song title.
 */
@Composable
fun KaraokeJannyScreen(viewModel: MainViewModel) {
    // Each time the view model replaces its state, the screen recomposes and every read of `state`
    // below sees that newest snapshot.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Unplugged headphones and leaving the foreground pause the mix.
    DisposableEffect(owner) {
        // Both registrations are made against the application context rather than the
        // composition's context.
        val application = context.applicationContext as Application
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = viewModel.pauseMix()
        }
        // Only ON_STOP pauses the mix; the other lifecycle events are ignored.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) viewModel.pauseMix() }
        owner.lifecycle.addObserver(observer)
        ContextCompat.registerReceiver(application, receiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), ContextCompat.RECEIVER_EXPORTED)
        // A DisposableEffect block has to end in a DisposableEffectResult. This one is given the
        // owner, the observer, the application and the receiver, and Compose calls it when `owner`
        // changes or the screen leaves composition.
        ReceiverDisposable(owner, observer, application, receiver)
    }
    // Runs again each time `shareRequest` changes. Clearing the request at the end runs the effect
    // once more, but with null it returns at once, so the chooser opens only once per request.
    LaunchedEffect(state.shareRequest) {
        val request = state.shareRequest ?: return@LaunchedEffect
        // FileProvider.getUriForFile throws unless this authority and the file's directory are
        // configured for the app's provider.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(request.path))
        // The read-grant flag lets the app chosen in the chooser open the content URI.
        val send = Intent(Intent.ACTION_SEND).setType(request.mime).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // FLAG_ACTIVITY_NEW_TASK allows the chooser to be started even when `context` is not an
        // Activity.
        context.startActivity(Intent.createChooser(send, "Compartir canción").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        viewModel.clearShareRequest()
    }
    // The launcher is used only when the Grabar button finds RECORD_AUDIO missing. A grant starts
    // recording at once, and a denial shows an error instead.
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.startRecording() else viewModel.showError("Sin permiso de micrófono no se puede grabar.")
    }
    // `create` and `open` both share this one slot, so a returned URI goes to whichever action was
    // stored by the latest createDocument or openDocument call.
    var pending by remember { mutableStateOf<((Uri) -> Unit)?>(null) }
    val create = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        uri?.let { pending?.invoke(it) }
    }
    val open = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { pending?.invoke(it) }
    }
    // Launched with a null start location. The chosen tree URI goes straight to setSaveFolder, and
    // a cancelled picker does nothing.
    val folder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let(viewModel::setSaveFolder)
    }
    // The action must be stored before launch, because the launcher callback reads `pending` when
    // the result comes back.
    fun createDocument(name: String, action: (Uri) -> Unit) { pending = action; create.launch(name) }
    fun openDocument(types: Array<String>, action: (Uri) -> Unit) { pending = action; open.launch(types) }
    // rememberSaveable keeps the typed title across recreation. The title is read only when
    // "Guardar canción" is pressed.
    var title by rememberSaveable { mutableStateOf("") }
    // Worked out again on each recomposition, so the file extensions suggested below always follow
    // the currently chosen format chip.
    val format = ExportFormat.fromName(state.exportFormat)

    // The whole screen scrolls as one column, with each section drawn as its own card.
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Karaoke Janny", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Proyecto: ${state.projectName}")
        // The message and the error notice are independent, so both can be shown at once, and each
        // is dismissed by its own view-model call.
        state.message?.let { Notice(it, MaterialTheme.colorScheme.secondaryContainer, viewModel::dismissMessage) }
        state.error?.let { Notice(it, MaterialTheme.colorScheme.errorContainer, viewModel::dismissError) }
        state.incomingTrack?.let { offer ->
            Section("Instrumental recibida: ${offer.name}") {
                Buttons("Importar" to viewModel::importSharedTrack, "Descartar" to viewModel::discardSharedTrack)
            }
        }
        // The length is shown only when it is known to be above zero, so a track not yet measured
        // shows only its name.
        Text("Instrumental: ${state.track.name}" + if (state.track.durationMs > 0) " (${time(state.track.durationMs)})" else "")
        Text("Voz: ${state.voice.name}" + if (state.voice.durationMs > 0) " (${time(state.voice.durationMs)})" else "")
        // Any one of the four busy flags shows the same single notice.
        if (state.isLoading || state.isVoiceLoading || state.isStudioPreparing || state.isEditing) Text("Preparando audio…")

        Section("Estudio") {
            // The first button has three outcomes: while recording it stops the take; with
            // RECORD_AUDIO already granted it starts one; otherwise it asks for the permission and
            // leaves the start to the launcher callback.
            Buttons(
                (if (state.isRecording) "Detener" else "Grabar") to {
                    if (state.isRecording) viewModel.stopRecording()
                    else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) viewModel.startRecording()
                    else microphone.launch(Manifest.permission.RECORD_AUDIO)
                },
                (if (state.isMixPlaying) "Pausa" else "Reproducir mezcla") to viewModel::toggleMix,
                "Marca" to viewModel::addMarker,
            )
            if (state.isRecording) Text("Grabando…", color = MaterialTheme.colorScheme.error)
            Text("${time(state.studioPositionMs)} / ${time(state.studioDurationMs)}")
            // With no duration known yet (0 ms), the upper bound is raised to 1, so the range is
            // 0..1 rather than the empty 0..0. Dragging truncates the float to whole milliseconds
            // before seeking.
            Slider(state.studioPositionMs.toFloat(), { viewModel.seekMix(it.toLong()) }, valueRange = 0f..state.studioDurationMs.coerceAtLeast(1L).toFloat())
            // The two solo toggles exclude each other: checking "Solo voz" calls setSolo(true,
            // false), and checking "Solo pista" calls setSolo(false, true), so turning on one
            // always clears the other.
            Toggle("Solo voz", state.studioVoiceOnly) { viewModel.setSolo(it, false) }
            Toggle("Solo pista", state.studioMusicOnly) { viewModel.setSolo(false, it) }
            Toggle("Repetir", state.repeatTrack) { on -> viewModel.set { it.copy(repeatTrack = on) } }
            // Volume and mute are separate fields, so muting keeps the slider value for when the
            // track is unmuted.
            Level("Volumen pista", state.track.volume, 0f..1f) { v -> viewModel.set { it.copy(track = it.track.copy(volume = v)) } }
            Toggle("Pista muda", state.track.muted) { on -> viewModel.set { it.copy(track = it.track.copy(muted = on)) } }
            Level("Volumen voz", state.voice.volume, 0f..1f) { v -> viewModel.set { it.copy(voice = it.voice.copy(volume = v)) } }
            Toggle("Voz muda", state.voice.muted) { on -> viewModel.set { it.copy(voice = it.voice.copy(muted = on)) } }
            // The lyrics are parsed again only when their text changes, while the current line is
            // looked up on every position update. A negative index means no line applies, and then
            // nothing is drawn.
            val lines = remember(state.lyrics) { Lyrics.parse(state.lyrics) }
            val line = Lyrics.currentIndex(lines, state.studioPositionMs)
            if (line >= 0) Text(lines[line].text, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary)
            // Tapping a marker seeks the mix to that marker's stored position.
            state.markers.forEach { marker ->
                Text("${marker.name} · ${time(marker.positionMs)}", Modifier.clickable { viewModel.seekMix(marker.positionMs) }.padding(4.dp))
            }
        }

        Section("Editor") {
            // Changing the target drops any open effect draft, so a draft begun for one target
            // cannot be saved as a region of the other.
            Choice(listOf("Voz", "Pista"), state.editorTarget) { target -> viewModel.set { it.copy(editorTarget = target, effectDraft = null) } }
            // Inicio and Fin both take the current studio position, so the playhead has to be
            // moved before each press.
            Buttons("Inicio" to { viewModel.markSelection(true) }, "Fin" to { viewModel.markSelection(false) }, "Todo" to viewModel::selectAll)
            // Select-all overrides the two marks. A mark that is not yet set shows as "–".
            Text(if (state.editorSelectAll) "Selección: todo" else "Selección: ${state.selectionInMs?.let(::time) ?: "–"} a ${state.selectionOutMs?.let(::time) ?: "–"}")
            // Each label is paired with the operation key passed to runEditor. The pairs become
            // button actions and are spread into the vararg Buttons.
            Buttons(*listOf("Copiar" to "copy", "Cortar" to "cut", "Pegar" to "insert", "Mezclar" to "mix", "Reemplazar" to "replace",
                "Silenciar" to "silence", "Eliminar" to "delete", "Recortar" to "trim", "Consolidar" to "bake")
                .map { (label, operation) -> label to { viewModel.runEditor(operation) } }.toTypedArray())
            Level("Nivel de mezcla", state.editorPasteLevel, 0f..1f) { v -> viewModel.set { it.copy(editorPasteLevel = v) } }
            state.editorClipboard?.let { Text("Portapapeles: ${time(it.durationMs)} de ${it.origin}") }
            // listOfNotNull drops the buttons that are not available. With nothing to undo or
            // redo, the row is drawn empty.
            Buttons(*listOfNotNull(("Deshacer" to viewModel::undo).takeIf { state.canUndo }, ("Rehacer" to viewModel::redo).takeIf { state.canRedo }).toTypedArray())
            state.voiceClips.forEach { clip ->
                val selected = clip.id == state.selectedVoiceClipId
                // The selected clip is marked with an arrow and bold text, and tapping any clip
                // selects it for the split, copy, paste and trim buttons below.
                Text((if (selected) "▶ " else "") + "${clip.name} (${time(clip.durationMs)})", Modifier.clickable { viewModel.selectClip(clip.id) }.padding(4.dp),
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
            }
            Buttons("Dividir" to viewModel::splitClip, "Copiar fragmento" to viewModel::copyClip, "Pegar fragmento" to viewModel::pasteClip,
                "Recortar fragmento" to viewModel::trimClip)
            state.clipboardVoiceClip?.let { Text("Fragmento copiado: ${it.name} (${time(it.durationMs)})") }
        }

        Section("Efectos: ${state.editorTarget}" + if (state.effectDraft != null) " (región de la selección)" else "") {
            // The precedence is the same as in updateEffects: an open draft first, then the music
            // effects for "Pista", otherwise the voice. That way the controls below always edit
            // the settings they display.
            val effect = state.effectDraft ?: if (state.editorTarget == "Pista") state.musicEffects else state.voice
            Choice(listOf("Plano", "Radio", "Brillante", "Profundo"), effect.eqPreset) { p -> viewModel.updateEffects { it.copy(eqPreset = p) } }
            // The label shows the gain truncated to whole dB, for example 5.7 is shown as "5 dB",
            // while the slider keeps the float.
            Level("Ganancia ${effect.gainDb.toInt()} dB", effect.gainDb, 0f..12f) { v -> viewModel.updateEffects { it.copy(gainDb = v) } }
            Choice(listOf("Desactivado", "Suave", "Voz", "Fuerte"), effect.compressorPreset) { p -> viewModel.updateEffects { it.copy(compressorPreset = p) } }
            Toggle("Limitador", effect.limiterEnabled) { on -> viewModel.updateEffects { it.copy(limiterEnabled = on) } }
            Toggle("Reverberación", effect.reverbEnabled) { on -> viewModel.updateEffects { it.copy(reverbEnabled = on) } }
            // The reverb preset and the reverb toggle are separate fields, so choosing a preset
            // does not switch reverb on.
            Choice(listOf("Desactivada", "Sala pequeña", "Sala grande", "Estudio", "Placa", "Eco corto"), effect.reverbPreset) { p -> viewModel.updateEffects { it.copy(reverbPreset = p) } }
            Level("Eco", effect.delayWet, 0f..0.6f) { v -> viewModel.updateEffects { it.copy(delayWet = v) } }
            // The slider works in floats; on each change the value is truncated to whole
            // milliseconds within 80..1200.
            Level("Retardo ${effect.delayMs} ms", effect.delayMs.toFloat(), 80f..1200f) { v -> viewModel.updateEffects { it.copy(delayMs = v.toInt()) } }
            Level("Coro", effect.chorusWet, 0f..0.6f) { v -> viewModel.updateEffects { it.copy(chorusWet = v) } }
            // While a draft is open, the single button is replaced by save and cancel.
            if (state.effectDraft == null) Buttons("Efecto en selección" to viewModel::openEffectDraft)
            else Buttons("Guardar región" to viewModel::saveEffectRegion, "Cancelar" to viewModel::cancelEffectDraft)
            state.effectRegions.forEach { region ->
                Item("${region.name} (${region.target}) ${time(region.startMs)}–${time(region.endMs)}") { viewModel.removeEffectRegion(region.id) }
            }
        }

        Section("Coros") {
            Buttons("Destino" to viewModel::setRepeatDestination, "Añadir coro" to viewModel::addPhraseRepeat)
            Text("Destino: ${state.repeatAtMs?.let(::time) ?: "–"}")
            // The count chips are strings and are turned back into Int on selection, so only 1 to
            // 4 can be chosen here.
            Choice(listOf("1", "2", "3", "4"), state.repeatCount.toString()) { n -> viewModel.set { it.copy(repeatCount = n.toInt()) } }
            Level("Nivel del coro", state.repeatLevel, 0.1f..1f) { v -> viewModel.set { it.copy(repeatLevel = v) } }
            state.phraseRepeats.forEach { repeat ->
                Item("Coro ${time(repeat.startMs)}–${time(repeat.endMs)} en ${time(repeat.atMs)} ×${repeat.count}") { viewModel.removePhraseRepeat(repeat.id) }
            }
        }

        Section("Guardar canción") {
            OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Título") })
            // The chips show labels, and a tap maps the label back to the first entry with that
            // label, storing its enum name. This relies on labels being unique among ExportFormat
            // entries.
            Choice(ExportFormat.entries.map { it.label }, format.label) { label ->
                viewModel.set { it.copy(exportFormat = ExportFormat.entries.first { f -> f.label == label }.name) }
            }
            Choice(listOf("128", "192", "256", "320"), state.exportBitrate.toString()) { kbps -> viewModel.set { it.copy(exportBitrate = kbps.toInt()) } }
            Text("Carpeta: ${state.saveFolderName}")
            // The suggested names use the project name plus the currently chosen format's
            // extension. The voice export is always suggested as .m4a.
            Buttons("Elegir carpeta" to { folder.launch(null) }, "Guardar canción" to { viewModel.saveSong(title) },
                "Exportar mezcla" to { createDocument("${state.projectName}.${format.extension}", viewModel::exportMix) },
                "Exportar voz" to { createDocument("${state.projectName} voz.m4a", viewModel::exportVoice) })
            if (state.isExporting) {
                Text(state.exportProgress ?: "Exportando…")
                Buttons("Cancelar" to viewModel::cancelExport)
            }
            state.savedSongs.forEach { song ->
                Text("${song.title} · ${ExportFormat.fromName(song.format).label}", fontWeight = FontWeight.Bold)
                // Only one saved song is tracked as playing, so at most one row shows "Detener".
                Buttons((if (state.savedSongPlayingId == song.id) "Detener" else "Escuchar") to { viewModel.toggleSongPlayback(song) },
                    "Compartir" to { viewModel.shareSong(song) },
                    "Exportar" to { createDocument("${song.title}.${format.extension}") { viewModel.exportSong(song, it) } })
            }
        }

        Section("Proyecto y letra") {
            // Projects are suggested with a .kjp name, but "Abrir proyecto" accepts any document
            // type.
            Buttons("Guardar proyecto" to { createDocument("${state.projectName}.kjp", viewModel::saveProject) },
                "Abrir proyecto" to { openDocument(arrayOf("*/*"), viewModel::openProject) },
                "Cargar letra" to { openDocument(arrayOf("text/*", "application/octet-stream"), viewModel::loadLyrics) },
                "Exportar diagnóstico" to { createDocument("diagnostico.txt", viewModel::exportDiagnosticsTo) })
            // Every keystroke goes through set, which also checkpoints the session.
            OutlinedTextField(state.lyrics, { text -> viewModel.set { it.copy(lyrics = text) } }, Modifier.fillMaxWidth(), label = { Text("Letra") }, minLines = 3)
        }
    }
}

@Composable
private fun Notice(text: String, color: Color, onDismiss: () -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = color)) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, Modifier.weight(1f))
            TextButton(onDismiss) { Text("Cerrar") }
        }
    }
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Buttons(vararg actions: Pair<String, () -> Unit>) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        actions.forEach { (label, action) -> OutlinedButton(action) { Text(label) } }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Choice(options: List<String>, selected: String, onSelect: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option -> FilterChip(option == selected, { onSelect(option) }, { Text(option) }) }
    }
}

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, null)
        Text(label)
    }
}

@Composable
private fun Level(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    Text(label)
    Slider(value, onChange, valueRange = range)
}

@Composable
private fun Item(text: String, onRemove: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f))
        TextButton(onRemove) { Text("Quitar") }
    }
}
