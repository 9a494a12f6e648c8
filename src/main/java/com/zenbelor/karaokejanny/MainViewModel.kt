/*
 * Keeps the whole screen state in one MutableStateFlow and runs the audio work behind it: takes
 * recorded over the instrumental, studio mix playback, waveform edits with undo and redo, voice
 * clip split, paste and trim, effect regions, phrase repeats, saved songs, exports and project
 * files. Plain changes go through `set`, which updates the flow and queues a JSON checkpoint on a
 * single-slot IO dispatcher, and the init block reads that checkpoint back at startup. Work that
 * changes the audio sources increments studioGeneration before calling prepareStudio, which
 * captures the counter and ignores its own results if it changed in the meantime. Package-level
 * helpers receive this view model and use its internal members.
 */
package com.zenbelor.karaokejanny

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Internal rather than private, so the package helpers handed `this@MainViewModel` can read
     * and update the state directly.
     */
    internal val _state = MutableStateFlow(KaraokeUiState())
    val state: StateFlow<KaraokeUiState> = _state.asStateFlow()
    internal val songStore = SongStore(application)
    internal val diagnosticFile = File(application.filesDir, "diagnostico.log")
    /**
     * Written by checkpoint() and read once in init to restore the last session.
     */
    internal val checkpointFile = File(application.filesDir, "ultima_sesion.json")
    internal val checkpointLock = Mutex()
    internal var studioCacheToken = 0L
    @Volatile internal var sharedOfferGeneration = 0L
    /**
     * Incremented whenever the track or voice source changes. prepareStudio captures it and writes
     * durations or clears its busy flag only while it is unchanged.
     */
    @Volatile internal var studioGeneration = 0L
    /**
     * Kept at one more than the highest clip id: it is reset after a session loads and advanced
     * each time split, paste or an edit creates a clip.
     */
    internal var nextClipId = 1L
    private val app get() = getApplication<Application>()
    private val settings = application.getSharedPreferences("ajustes", Context.MODE_PRIVATE)
    /**
     * At most one checkpoint write runs at a time. The JSON is built on the caller's thread before
     * launch, so each write carries the state as it was when checkpoint() was called.
     */
    private val checkpointWriter = Dispatchers.IO.limitedParallelism(1)
    private var playback: StudioPlayback? = null
    private var recorder: MediaRecorder? = null
    private var takeFile: File? = null
    private var songPlayer: MediaPlayer? = null
    private var exportJob: Job? = null
    /**
     * Both stacks hold whole state snapshots, but restore copies back only the audio-related
     * fields from a snapshot.
     */
    private val undo = ArrayDeque<KaraokeUiState>()
    private val redo = ArrayDeque<KaraokeUiState>()

    init {
        // Runs for the view model's lifetime: state changes pass through ErrorMapFlow, repeated
        // values are dropped, and the rest go to DiagnosticCollector.
        viewModelScope.launch {
            ErrorMapFlow(_state).distinctUntilChanged().collect(DiagnosticCollector(this@MainViewModel))
        }
        viewModelScope.launch {
            val folder = settings.getString("carpetaNombre", null)
            // A failed song list load falls back to empty. The stored folder name replaces the
            // default only if one was saved.
            _state.update { it.copy(savedSongs = runCatching { loadSongs(this@MainViewModel) }.getOrDefault(emptyList()), saveFolderName = folder ?: it.saveFolderName) }
            // A checkpoint that does not parse is ignored and the session starts empty.
            runCatching { checkpointFile.inputStream().use { ProjectArchive.read(it, checkpointFile.parentFile!!) } }
                .mapCatching { applySession(it) }
            // Studio preparation starts only when the restored session has an instrumental.
            if (_state.value.track.uri != null) prepareStudio()
        }
    }

    fun showError(message: String) = _state.update { it.copy(error = message) }

    fun dismissMessage() = _state.update { it.copy(message = null) }

    fun dismissError() = _state.update { it.copy(error = null) }

    /** Changes plain settings of the state; with save they are also checkpointed. */
    fun set(save: Boolean = true, change: (KaraokeUiState) -> KaraokeUiState) {
        _state.update(change)
        // The checkpoint reads _state.value after the update, so it stores the changed state.
        if (save) checkpoint()
    }

    fun checkpoint() {
        // Only the file write is deferred; the JSON is taken now, so later changes cannot slip
        // into this checkpoint.
        val json = sessionJson(_state.value)
        viewModelScope.launch(checkpointWriter) { writeCheckpoint(this@MainViewModel, json) }
    }

    /**
     * Serializes the session as format version 8. A missing track URI or voice path is written as
     * JSON null, which `text` in applySession turns back into null. StudioJson.write adds its own
     * keys to the same object.
     */
    private fun sessionJson(s: KaraokeUiState) = JSONObject().apply {
        put("format", "KaraokeJannyProject"); put("version", 8)
        put("instrumentUri", s.track.uri ?: JSONObject.NULL); put("instrumentName", s.track.name)
        put("instrumentDurationMs", s.track.durationMs); put("trackVolume", s.track.volume); put("trackMuted", s.track.muted)
        put("voicePath", s.voice.path ?: JSONObject.NULL); put("voiceName", s.voice.name); put("voiceDurationMs", s.voice.durationMs)
        put("voiceVolume", s.voice.volume); put("voiceMuted", s.voice.muted)
        put("voiceClips", JSONArray(s.voiceClips.map { JSONObject().put("id", it.id).put("name", it.name).put("path", it.path).put("durationMs", it.durationMs) }))
        StudioJson.write(s, this)
        put("projectName", s.projectName); put("lyrics", s.lyrics)
        put("markers", JSONArray(s.markers.map { JSONObject().put("id", it.id).put("positionMs", it.positionMs).put("name", it.name) }))
    }

    /**
     * Parses a checkpoint or project and replaces the audio, clip, effect, region, repeat, marker,
     * lyric and project-name fields; other fields such as export settings stay as they are. Keys
     * that are missing take the defaults of freshly built state objects, for example 1.0 for a
     * missing "trackVolume" and 0 for a missing duration.
     */
    private fun applySession(json: JSONObject) {
        // A wrong or missing format tag throws before anything changes, and the caller shows that
        // message.
        require(json.optString("format") == "KaraokeJannyProject") { "No es un proyecto de Karaoke Janny." }
        // isNull is true both for a missing key and for an explicit JSON null, so both give null;
        // any other value is read as a string.
        fun text(key: String) = if (json.isNull(key)) null else json.getString(key)
        // Clips, markers, regions and repeats are all parsed before the state is touched, so a
        // malformed entry among them throws before any change is made.
        val clips = json.optJSONArray("voiceClips")?.let { array ->
            (0 until array.length()).map { array.getJSONObject(it) }
                .map { VoiceClip(it.getLong("id"), it.getString("name"), it.getString("path"), it.optLong("durationMs")) }
        } ?: emptyList()
        val markers = json.optJSONArray("markers")?.let { array ->
            (0 until array.length()).map { array.getJSONObject(it) }
                .map { AudioMarker(it.getLong("id"), it.getLong("positionMs"), it.getString("name")) }
        } ?: emptyList()
        val regions = StudioJson.regions(json); val repeats = StudioJson.repeats(json)
        val effects = json.optJSONObject("studioEffects") ?: JSONObject()
        val music = json.optJSONObject("musicEffects") ?: JSONObject()
        _state.update {
            it.copy(
                track = AudioTrackState(uri = text("instrumentUri"), name = json.optString("instrumentName", AudioTrackState().name),
                    durationMs = json.optLong("instrumentDurationMs"), volume = json.optDouble("trackVolume", 1.0).toFloat(), muted = json.optBoolean("trackMuted")),
                voice = StudioJson.readEffect(effects, VoiceTrackState(path = text("voicePath"), name = json.optString("voiceName", VoiceTrackState().name), durationMs = json.optLong("voiceDurationMs"),
                    volume = json.optDouble("voiceVolume", 1.0).toFloat(), muted = json.optBoolean("voiceMuted"))),
                musicEffects = StudioJson.readEffect(music, KaraokeUiState().musicEffects),
                voiceClips = clips, selectedVoiceClipId = clips.firstOrNull()?.id, effectRegions = regions, phraseRepeats = repeats,
                projectName = json.optString("projectName", KaraokeUiState().projectName), lyrics = json.optString("lyrics"),
                markers = markers.sortedWith(AudioMarkerPositionComparator()), effectDraft = null, canUndo = false, canRedo = false
            )
        }
        // For example, clips with ids 3 and 7 give 8 as the next id; with no clips it is 1.
        nextClipId = (clips.maxOfOrNull { it.id } ?: 0L) + 1
        // Snapshots from the previous session are dropped, so undo cannot bring back audio from
        // another project.
        undo.clear(); redo.clear()
    }

    // Compartir e importar

    fun offerSharedTrack(uri: Uri) {
        // The counter is incremented on the caller's thread before launch, so offers get
        // increasing numbers in the order they arrive.
        val generation = ++sharedOfferGeneration
        viewModelScope.launch { offerSharedTrack(generation, uri) }
    }

    fun discardSharedTrack() = _state.update { it.copy(incomingTrack = null, message = null) }

    fun importSharedTrack() {
        // With no pending offer this does nothing.
        val offer = _state.value.incomingTrack ?: return
        viewModelScope.launch {
            // The import waits for the take being recorded, as the offer's message says, and for
            // its loading, which a new studio generation would otherwise drop.
            _state.first { !it.isRecording && !it.isVoiceLoading }
            // The loading flag is set only after the wait, so it does not show while a take is
            // still in progress.
            _state.update { it.copy(isLoading = true) }
            // The holder is passed to copySharedTrack. Whatever file it holds when an error occurs
            // is deleted by the catch blocks.
            val copied = Ref.ObjectRef<File>()
            try {
                val file = copySharedTrack(copied, offer)
                // Stopping playback and incrementing the generation before the switch makes any
                // earlier prepareStudio discard the durations it measured for the old track.
                stopMixPlayback(); studioGeneration++
                _state.update { current ->
                    current.copy(
                        track = AudioTrackState(uri = Uri.fromFile(file).toString(), name = offer.name, volume = current.track.volume, muted = current.track.muted),
                        // A newer offer that arrived meanwhile stays on screen.
                        incomingTrack = current.incomingTrack?.takeIf { it.token != offer.token },
                        message = "Instrumental importada: ${offer.name}", error = null, isLoading = false
                    )
                }
                // A checkpoint before preparing saves the imported track even if preparation
                // fails, and the one after saves the measured durations.
                checkpoint()
                prepareStudio()
                checkpoint()
            } catch (error: CancellationException) {
                // A cancelled import also deletes the partial copy and then rethrows, so
                // cancellation still propagates.
                copied.element?.delete(); throw error
            } catch (error: Exception) {
                copied.element?.delete()
                _state.update { it.copy(isLoading = false, error = error.message ?: "No se pudo importar la instrumental.") }
            }
        }
    }

    /** Decodes track and voice for the studio and records their lengths; errors are shown. */
    private suspend fun prepareStudio(): Pair<File, File>? {
        // Captured before any suspension; every later write is checked against this value.
        val generation = studioGeneration
        _state.update { it.copy(isStudioPreparing = true) }
        return try {
            val files = withContext(Dispatchers.IO) { buildStudioPcm(_state.value, this@MainViewModel) }
            // Used as a pair: the first value becomes the voice length and the second the total
            // studio length.
            val durations = loadStudioDurations(files, _state.value)
            // The track length is measured separately, from the first decoded file.
            val trackMs = withContext(Dispatchers.IO) { durationMillis(files.first) }
            if (generation == studioGeneration) _state.update {
                it.copy(track = it.track.copy(durationMs = trackMs), studioDurationMs = durations.second,
                    voice = if (it.voice.path == null) it.voice else it.voice.copy(durationMs = durations.first))
            }
            files
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Callers treat null as already reported and stop what they were doing.
            showError("No se pudo preparar el estudio: ${error.message}"); null
        } finally {
            // When the generation has moved on, the flag is left alone, because a newer
            // preparation now owns it.
            if (generation == studioGeneration) _state.update { it.copy(isStudioPreparing = false) }
        }
    }

    // Grabación

    fun startRecording() {
        val snapshot = _state.value
        // Also checks `recorder`, because the recorder is set only after the coroutine below has
        // started it.
        if (snapshot.isRecording || recorder != null) return
        // showError returns Unit, so `return showError(...)` reports the problem and leaves the
        // function in one statement.
        if (snapshot.track.uri == null) return showError("Carga una instrumental antes de grabar.")
        stopMixPlayback()
        viewModelScope.launch {
            // A null result means preparation failed and the error was already shown.
            val files = prepareStudio() ?: return@launch
            try {
                // Each take gets a new file under filesDir/Tomas, named with the current time in
                // milliseconds.
                val file = File(File(app.filesDir, "Tomas").apply { mkdirs() }, "Toma_${System.currentTimeMillis()}.m4a")
                val take = MediaRecorder(app).apply {
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    // The take is stereo AAC at PcmEditor.RATE and 128 kbps.
                    setAudioSamplingRate(PcmEditor.RATE); setAudioChannels(2); setAudioEncodingBitRate(128_000)
                    setOutputFile(file.absolutePath)
                    prepare()
                }
                // The singer hears the instrumental alone from the start.
                playback = startPlayback(files, 0L, voiceOnly = false, musicOnly = true)
                // The recorder starts only after the instrumental playback has started.
                take.start()
                // These fields are set only after start() succeeds, so stopRecording ignores a
                // take that never started.
                recorder = take; takeFile = file
                _state.update { it.copy(isRecording = true, message = "Grabando sobre la instrumental…", error = null) }
            } catch (error: Exception) {
                // Stops any playback that had already started before the failure.
                stopMixPlayback(); showError("No se pudo grabar: ${error.message}")
            }
        }
    }

    /**
     * Both fields are cleared before stopping, so a second call returns early.
     */
    fun stopRecording() {
        val take = recorder ?: return
        val file = takeFile ?: return
        recorder = null; takeFile = null
        // MediaRecorder.stop throws when no valid audio was captured; that case is treated as a
        // take that is too short.
        val stopped = runCatching { take.stop() }.isSuccess
        take.release()
        stopMixPlayback()
        // The new generation is passed to the loader. The clip list and undo history are cleared
        // because they refer to the previous voice.
        val generation = ++studioGeneration
        if (!stopped) {
            file.delete()
            _state.update { it.copy(isRecording = false, error = "La toma es demasiado corta.") }
            return
        }
        _state.update { it.copy(isRecording = false, isVoiceLoading = true, isStudioPreparing = true, voiceClips = emptyList(), selectedVoiceClipId = null, canUndo = false, canRedo = false) }
        undo.clear(); redo.clear()
        viewModelScope.launch(Dispatchers.IO) { RecordedVoiceLoader(generation, this@MainViewModel, file).load() }
    }

    // Reproducción de la mezcla

    private suspend fun startPlayback(files: Pair<File, File>, fromMs: Long, voiceOnly: Boolean, musicOnly: Boolean): StudioPlayback {
        val audio = buildStudioAudio(files)
        // The worker reports before the constructor returns, when player is still null.
        var player: StudioPlayback? = null
        // StudioPlayback gets a function rather than a plan value, so each call reads the plan
        // from the state as it is at that moment.
        player = StudioPlayback(audio, { _state.value.studioPlan() }, voiceOnly, musicOnly, position = { position, length, playing ->
            val current = player
            if (current != null && current === playback) {
                // At the end "Repetir" starts again from 0.
                val ended = !playing && length > 0 && position >= length
                // For example, with length 180000 and position 180000 while stopped, "Repetir"
                // seeks to 0 and plays again.
                if (ended && _state.value.repeatTrack) { current.seek(0L); current.play() }
                // isMixPlaying stays false while a recorder is active, so the screen keeps showing
                // "Reproducir mezcla" during a take.
                _state.update { it.copy(studioPositionMs = position, studioDurationMs = length, isMixPlaying = current.isPlaying && recorder == null) }
            }
        }, failure = { reason -> viewModelScope.launch { reportStudioPlaybackError(this@MainViewModel, reason) } })
        player.seek(fromMs); player.play()
        return player
    }

    fun toggleMix() {
        // An existing player is paused or resumed in place. During a take the mix cannot be
        // toggled.
        playback?.takeIf { !_state.value.isRecording }?.let { player ->
            val ended = _state.value.run { studioDurationMs in 1..studioPositionMs }
            if (player.isPlaying) player.pause() else { if (ended) player.seek(0L); player.play() }
            return _state.update { it.copy(isMixPlaying = player.isPlaying) }
        }
        if (_state.value.isRecording) return
        // With no player yet, a new one is built that starts at the current position.
        playMix(_state.value.studioPositionMs)
    }

    /**
     * Prepares the studio on every call. The solo flags are read after preparation, so changes
     * made in the meantime are used.
     */
    private fun playMix(fromMs: Long) = viewModelScope.launch {
        val files = prepareStudio() ?: return@launch
        val s = _state.value
        stopMixPlayback()
        try {
            // stopMixPlayback has just set studioActive to false; the update below turns it back
            // on for the new player.
            playback = startPlayback(files, fromMs, s.studioVoiceOnly, s.studioMusicOnly)
            _state.update { it.copy(isMixPlaying = true, studioActive = true) }
        } catch (error: Exception) {
            reportStudioPlaybackError(this@MainViewModel, error.message ?: "salida de audio")
        }
    }

    fun pauseMix() {
        // The player is paused only outside a take, but the flag is cleared in either case.
        playback?.takeIf { !_state.value.isRecording }?.pause()
        _state.update { it.copy(isMixPlaying = false) }
    }

    fun seekMix(positionMs: Long) {
        // Without a player only the stored position changes, and the next playMix starts from
        // there.
        playback?.seek(positionMs)
        _state.update { it.copy(studioPositionMs = positionMs) }
    }

    /** "Solo voz" and "Solo pista" play again from the same position in the new mode. */
    fun setSolo(voiceOnly: Boolean, musicOnly: Boolean) {
        val wasPlaying = playback?.isPlaying == true
        _state.update { it.copy(studioVoiceOnly = voiceOnly, studioMusicOnly = musicOnly) }
        // A stopped mix drops its player, so the next play builds one in the new mode.
        if (wasPlaying) playMix(_state.value.studioPositionMs) else stopMixPlayback()
    }

    fun stopMixPlayback() {
        playback?.close(); playback = null
        _state.update { it.copy(isMixPlaying = false, studioActive = false) }
    }

    // Efectos, regiones y coros

    fun updateEffects(change: (VoiceTrackState) -> VoiceTrackState) = set { s ->
        when {
            s.effectDraft != null -> s.copy(effectDraft = change(s.effectDraft))
            s.editorTarget == "Pista" -> s.copy(musicEffects = change(s.musicEffects))
            else -> s.copy(voice = change(s.voice))
        }
    }

    /**
     * Either mark takes the current studio position and leaves select-all. The order of the two
     * marks is not checked here; hasSelection checks it when the selection is used.
     */
    fun markSelection(start: Boolean) = set { s ->
        if (start) s.copy(selectionInMs = s.studioPositionMs, editorSelectAll = false)
        else s.copy(selectionOutMs = s.studioPositionMs, editorSelectAll = false)
    }

    /**
     * For example, with a studio length of 200000 ms the selection becomes 0..200000 and the
     * select-all flag is set.
     */
    fun selectAll() = set { it.copy(editorSelectAll = true, selectionInMs = 0L, selectionOutMs = it.studioDurationMs) }

    /**
     * Both marks must be set and Fin must come strictly after Inicio: 5000..5000 is not a
     * selection.
     */
    private fun hasSelection(s: KaraokeUiState) = s.selectionInMs != null && s.selectionOutMs != null && s.selectionOutMs > s.selectionInMs

    fun openEffectDraft() {
        val s = _state.value
        if (!hasSelection(s)) return showError("Marca Inicio y Fin para elegir la selección.")
        // The draft starts as a copy of the target's current effects, read from the latest state.
        _state.update { it.copy(effectDraft = if (it.editorTarget == "Pista") it.musicEffects else it.voice) }
    }

    fun cancelEffectDraft() = _state.update { it.copy(effectDraft = null) }

    fun saveEffectRegion() {
        val s = _state.value
        val draft = s.effectDraft ?: return
        if (!hasSelection(s)) return showError("Marca Inicio y Fin para elegir la selección.")
        // New ids are one above the highest id in use, so with regions 1 and 3 the next is 4, and
        // removing the highest id lets it be reused.
        val id = (s.effectRegions.maxOfOrNull { it.id } ?: 0L) + 1
        val region = VoiceEffectRegion(id, s.selectionInMs!!, s.selectionOutMs!!, "Región $id", draft, s.editorTarget)
        val next = s.copy(effectRegions = s.effectRegions + region, effectDraft = null)
        // The same rules that a saved session is read with.
        if (runCatching { StudioJson.regions(JSONObject().also { StudioJson.write(next, it) }) }.isFailure)
            return showError("No caben más regiones de efectos (máximo 40).")
        set { next }
    }

    fun removeEffectRegion(id: Long) = set { s -> s.copy(effectRegions = s.effectRegions.filter { it.id != id }) }

    /**
     * The destination is the current studio position. It stays set after a repeat is added, so
     * several repeats can share it.
     */
    fun setRepeatDestination() = set { it.copy(repeatAtMs = it.studioPositionMs) }

    /**
     * A repeat needs both a selection and a destination. The count and level chosen on screen are
     * copied into it.
     */
    fun addPhraseRepeat() {
        val s = _state.value
        if (!hasSelection(s)) return showError("Marca Inicio y Fin de la frase que quieres repetir.")
        val at = s.repeatAtMs ?: return showError("Marca el destino del coro con Destino.")
        val id = (s.phraseRepeats.maxOfOrNull { it.id } ?: 0L) + 1
        val next = s.copy(phraseRepeats = s.phraseRepeats + PhraseRepeat(id, s.selectionInMs!!, s.selectionOutMs!!, at, s.repeatCount, s.repeatLevel))
        // The same write-and-read-back check as for regions. On failure the new repeat is not
        // added.
        if (runCatching { StudioJson.repeats(JSONObject().also { StudioJson.write(next, it) }) }.isFailure)
            return showError("El coro no cabe: como máximo 20 y todos deben terminar 4 s antes de los 30 minutos.")
        set { next }
    }

    fun removePhraseRepeat(id: Long) = set { s -> s.copy(phraseRepeats = s.phraseRepeats.filter { it.id != id }) }

    // Editor de onda

    private fun VoiceTrackState.dry() = copy(eqPreset = "Plano", gainDb = 0f, compressorPreset = "Desactivado", limiterEnabled = false,
        reverbEnabled = false, delayWet = 0f, chorusWet = 0f)

    /**
     * Works from the snapshot taken before isEditing is set, so changes made while the edit runs
     * do not affect its inputs.
     */
    fun runEditor(operation: String) {
        val snapshot = _state.value
        if (snapshot.isEditing) return
        stopMixPlayback()
        _state.update { it.copy(isEditing = true) }
        viewModelScope.launch {
            // Each run gets its own scratch directory, which is deleted in `finally` whatever the
            // outcome.
            val directory = File(app.cacheDir, "editor/${UUID.randomUUID()}")
            val clipboard = Ref.ObjectRef<File?>(); val output = Ref.ObjectRef<File?>()
            try {
                withContext(Dispatchers.IO) {
                    check(directory.mkdirs())
                    val source = editorSource(directory, snapshot, this@MainViewModel)
                    val frames = frameCount(source)
                    // Converts milliseconds to frames at PcmEditor.RATE, rounding down, so 1500 ms
                    // gives 1500 * RATE / 1000 frames. An unset mark becomes -1.
                    fun frame(ms: Long?) = ms?.let { it * PcmEditor.RATE / 1000L } ?: -1L
                    // Select-all ignores the marks and covers frames 0 to the source's frame
                    // count.
                    val start = if (snapshot.editorSelectAll) 0L else frame(snapshot.selectionInMs)
                    val end = if (snapshot.editorSelectAll) frames else frame(snapshot.selectionOutMs)
                    // Results go to filesDir/Ediciones. The coroutine's Job is passed along with
                    // the two holders, which report a new clipboard file and a new audio file.
                    runEditorOperation(File(app.filesDir, "Ediciones"), operation, clipboard, source, start, end, snapshot, output,
                        snapshot.editorClipboard, frames, frame(snapshot.studioPositionMs), coroutineContext[Job])
                }
                val copied = clipboard.element?.let { EditorClipboard(it.absolutePath, durationMillis(it), snapshot.editorTarget) }
                val result = output.element
                // Only an operation that produced new audio is recorded for undo, and it clears
                // the redo stack.
                if (result != null) {
                    undo.addLast(snapshot); redo.clear()
                    val length = durationMillis(result); val clipId = nextClipId++
                    studioGeneration++
                    _state.update { s ->
                        if (s.editorTarget == "Pista") s.copy(track = s.track.copy(uri = Uri.fromFile(result).toString(), durationMs = length),
                            musicEffects = s.musicEffects.dry(), effectRegions = s.effectRegions.filter { it.target != "Pista" })
                        else s.copy(voice = s.voice.dry().copy(path = result.absolutePath, durationMs = length), phraseRepeats = emptyList(),
                            effectRegions = s.effectRegions.filter { it.target != "Voz" },
                            voiceClips = listOf(VoiceClip(clipId, "Voz editada", result.absolutePath, length)), selectedVoiceClipId = clipId)
                    }
                }
                // An operation that made no clipboard file keeps the previous clipboard. Redo is
                // always cleared here.
                _state.update { it.copy(editorClipboard = copied ?: it.editorClipboard, canUndo = undo.isNotEmpty(), canRedo = false,
                    message = "Edición aplicada.", error = null) }
                checkpoint()
                // The studio is prepared again only when the audio changed.
                if (result != null) prepareStudio()
            } catch (error: Exception) {
                // A failed operation leaves no partial file behind.
                output.element?.delete(); clipboard.element?.delete()
                // Cancellation is rethrown after the cleanup so the coroutine ends as cancelled.
                if (error !is CancellationException) showError(error.message ?: "No se pudo editar el audio.") else throw error
            } finally {
                directory.deleteRecursively()
                // Cleared in `finally`, so a failed or cancelled edit never leaves the editor
                // locked.
                _state.update { it.copy(isEditing = false) }
            }
        }
    }

    /**
     * Serves both undo and redo: it pops a snapshot from `from` and pushes the current state onto
     * `to`. Markers, lyrics, selection and settings stay as they are now.
     */
    private fun restore(from: ArrayDeque<KaraokeUiState>, to: ArrayDeque<KaraokeUiState>) {
        val previous = from.removeLastOrNull() ?: return
        stopMixPlayback(); studioGeneration++
        to.addLast(_state.value)
        _state.update { s ->
            s.copy(track = previous.track, voice = previous.voice, musicEffects = previous.musicEffects, effectRegions = previous.effectRegions,
                phraseRepeats = previous.phraseRepeats, voiceClips = previous.voiceClips, selectedVoiceClipId = previous.selectedVoiceClipId,
                canUndo = undo.isNotEmpty(), canRedo = redo.isNotEmpty())
        }
        checkpoint()
        // The generation was incremented above, so this preparation measures the restored files.
        viewModelScope.launch { prepareStudio() }
    }

    fun undo() = restore(undo, redo)

    fun redo() = restore(redo, undo)

    // Fragmentos de voz

    fun selectClip(id: Long) = _state.update { it.copy(selectedVoiceClipId = id) }

    /**
     * If the selected id is not among the clips, the clipboard is cleared.
     */
    fun copyClip() = _state.update { s -> s.copy(clipboardVoiceClip = s.voiceClips.firstOrNull { it.id == s.selectedVoiceClipId }) }

    /**
     * `work` runs on IO with the snapshot, the selected clip's index and its offset, which is the
     * sum of the lengths of the clips before it. For example, with clips of 4000 and 6000 ms and
     * the second selected, the offset is 4000.
     */
    private fun changeClips(work: suspend (KaraokeUiState, Int, Long) -> Pair<List<VoiceClip>, File?>) {
        val s = _state.value
        val index = s.voiceClips.indexOfFirst { it.id == s.selectedVoiceClipId }
        if (index < 0) return showError("Elige un fragmento de voz.")
        stopMixPlayback()
        _state.update { it.copy(isEditing = true) }
        viewModelScope.launch {
            try {
                val offset = s.voiceClips.take(index).sumOf { it.durationMs }
                val (clips, voice) = withContext(Dispatchers.IO) { work(s, index, offset) }
                // A null voice file fails the whole change, and the state is left as it was.
                voice ?: error("El fragmento quedó vacío.")
                studioGeneration++
                _state.update { it.copy(voiceClips = clips, selectedVoiceClipId = clips[index].id, voice = it.voice.copy(path = voice.absolutePath, durationMs = clips.sumOf { c -> c.durationMs })) }
                checkpoint()
                prepareStudio()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                showError(error.message ?: "No se pudo cambiar el fragmento.")
            } finally {
                _state.update { it.copy(isEditing = false) }
            }
        }
    }

    fun splitClip() = changeClips { s, index, offset ->
        val clip = s.voiceClips[index]; val at = s.studioPositionMs - offset
        // The point must be strictly inside the clip, because a cut at either edge would leave an
        // empty part.
        require(at > 0 && at < clip.durationMs) { "Coloca la posición dentro del fragmento para dividirlo." }
        val left = extractLeftVoiceSegment(this, File(clip.path), at) ?: error("El fragmento izquierdo quedó vacío.")
        val right = extractRightVoiceSegment(this, File(clip.path), at, clip.durationMs) ?: error("El fragmento derecho quedó vacío.")
        // Each part gets a new id and the original name with (1) or (2) appended.
        val parts = listOf(VoiceClip(nextClipId++, "${clip.name} (1)", left.absolutePath, durationOf(left)),
            VoiceClip(nextClipId++, "${clip.name} (2)", right.absolutePath, durationOf(right)))
        val clips = s.voiceClips.take(index) + parts + s.voiceClips.drop(index + 1)
        clips to combineVoiceClips(this, clips)
    }

    fun pasteClip() = changeClips { s, index, _ ->
        val copy = (s.clipboardVoiceClip ?: error("Copia un fragmento primero.")).copy(id = nextClipId++)
        val clips = s.voiceClips.take(index + 1) + copy + s.voiceClips.drop(index + 1)
        clips to concatenateEditedVoice(this, clips)
    }

    fun trimClip() = changeClips { s, index, offset ->
        require(hasSelection(s)) { "Marca Inicio y Fin dentro del fragmento." }
        val clip = s.voiceClips[index]
        // A start at or before the clip's start becomes null, and so does an end at or past its
        // end. For example, with a 6000 ms clip at offset 4000, the selection 3000..7000 gives a
        // null start and an end of 3000.
        val start = (s.selectionInMs!! - offset).takeIf { it > 0 }
        val end = (s.selectionOutMs!! - offset).takeIf { it < clip.durationMs }
        val trimmed = trimVoiceResult(File(clip.path), start, end)
        // Only the selected clip is replaced; the other clips keep their files.
        val clips = s.voiceClips.toMutableList().apply { set(index, clip.copy(path = trimmed.absolutePath, durationMs = durationOf(trimmed))) }
        clips to concatenateEditedVoice(this, clips)
    }

    /**
     * Reads the first track's duration in microseconds and divides by 1000 to get milliseconds.
     * The extractor is released even on failure.
     */
    private fun durationOf(file: File): Long = MediaExtractor().run {
        try { setDataSource(file.absolutePath); getTrackFormat(0).getLong(MediaFormat.KEY_DURATION) / 1000L } finally { release() }
    }

    /** Copies the audio samples of each part's time range, one after another, into a new M4A. */
    private fun muxAudio(output: File, parts: List<Triple<File, Long, Long?>>): File? {
        val muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // The output track is created from the first part's format, so later parts are written
        // into a track with that format.
        var track = -1; var offsetUs = 0L; var written = 0
        // Samples are read into this 1 MiB buffer, so any single sample has to fit in it.
        val buffer = ByteBuffer.allocate(1 shl 20); val info = MediaCodec.BufferInfo()
        try {
            for ((file, startMs, endMs) in parts) {
                val extractor = MediaExtractor()
                try {
                    extractor.setDataSource(file.absolutePath)
                    // Uses the first audio track; a file with none throws NoSuchElementException,
                    // which deletes the output.
                    val index = (0 until extractor.trackCount).first { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
                    val format = extractor.getTrackFormat(index)
                    extractor.selectTrack(index)
                    // The track is added and the muxer started only once, on the first part.
                    if (track < 0) { track = muxer.addTrack(format); muxer.start() }
                    // A null end means the whole file, up to its reported duration.
                    val startUs = startMs * 1000L; val endUs = endMs?.let { it * 1000L } ?: format.getLong(MediaFormat.KEY_DURATION)
                    // Raw PCM is cut inside the sample crossing endUs, so a part ends where the next part starts.
                    val raw = format.getString(MediaFormat.KEY_MIME) == MediaFormat.MIMETYPE_AUDIO_RAW
                    // Frames are rounded up: at a 44100 Hz rate, 10 µs gives (441000 + 999999) /
                    // 1000000 = 1 frame.
                    fun frameAt(us: Long) = (us * format.getInteger(MediaFormat.KEY_SAMPLE_RATE) + 999_999L) / 1_000_000L
                    // Seeks to the sync sample at or before the start; samples before the start
                    // are read but skipped below.
                    extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    while (true) {
                        var size = extractor.readSampleData(buffer, 0)
                        val time = extractor.sampleTime
                        if (size < 0 || time >= endUs) break
                        // The byte count assumes two bytes per sample per channel, and it stops at
                        // the frame where the end falls.
                        if (raw) size = minOf(size.toLong(), (frameAt(endUs) - frameAt(time)) * 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)).toInt()
                        if (time >= startUs) {
                            buffer.position(0); buffer.limit(size)
                            // Each timestamp is moved by the running offset so parts follow one
                            // another: after a 0..3000 ms part, a sample 500 ms into the next part
                            // gets 3,500,000 µs.
                            info.set(0, size, offsetUs + time - startUs, extractor.sampleFlags)
                            muxer.writeSampleData(track, buffer, info); written++
                        }
                        buffer.clear(); extractor.advance()
                    }
                    // The offset grows by the requested length of the part, not by the length
                    // actually written.
                    offsetUs += endUs - startUs
                } finally {
                    extractor.release()
                }
            }
            // With nothing written, the file is removed and null tells the caller the result is
            // empty.
            if (written == 0) { output.delete(); return null }
            muxer.stop()
            return output
        } catch (error: Exception) {
            // Any failure removes the partial output before rethrowing; the muxer is released in
            // `finally` either way.
            output.delete(); throw error
        } finally {
            muxer.release()
        }
    }

    /**
     * Voice files share the Tomas folder with takes; a UUID keeps each name unique.
     */
    private fun newVoiceFile(suffix: String) = File(File(app.filesDir, "Tomas").apply { mkdirs() }, "${suffix}_${UUID.randomUUID()}.m4a")

    fun extractM4aSegment(source: File, startMs: Long, endMs: Long, suffix: String): File? =
        muxAudio(newVoiceFile(suffix), listOf(Triple(source, startMs, endMs)))

    /**
     * A null start means the file's beginning and a null end means its end; an empty result
     * throws.
     */
    fun trimM4aFile(source: File, startMs: Long?, endMs: Long?): File =
        muxAudio(newVoiceFile("Recorte"), listOf(Triple(source, startMs ?: 0L, endMs))) ?: error("El recorte quedó vacío.")

    /**
     * Each clip is copied whole, in list order.
     */
    fun concatenateM4aFiles(segments: List<VoiceClip>, suffix: String): File =
        muxAudio(newVoiceFile(suffix), segments.map { Triple(File(it.path), 0L, null) }) ?: error("La voz quedó vacía.")

    // Canciones guardadas y exportación

    fun setSaveFolder(treeUri: Uri) {
        // If taking the persistable permission fails, the error is ignored and the folder is still
        // stored.
        runCatching { app.contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
        // Falls back to the URI's last path segment, or to an empty name if there is none.
        val name = runCatching { getDisplayName(DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))) }
            .getOrNull() ?: treeUri.lastPathSegment.orEmpty()
        // Both the URI and the name are stored: saveSong reads "carpeta" and init reads
        // "carpetaNombre".
        settings.edit().putString("carpeta", treeUri.toString()).putString("carpetaNombre", name).apply()
        _state.update { it.copy(saveFolderName = name) }
    }

    /**
     * Only one export runs at a time; a second call returns while `isExporting` is set. The
     * snapshot is taken first, and the job is kept so cancelExport can stop it.
     */
    private fun export(start: String, work: suspend CoroutineScope.(KaraokeUiState) -> String) {
        if (_state.value.isExporting) return
        val snapshot = _state.value
        _state.update { it.copy(isExporting = true, exportProgress = start, error = null) }
        exportJob = viewModelScope.launch {
            try {
                val done = withContext(Dispatchers.IO) { work(snapshot) }
                _state.update { it.copy(message = done) }
            } catch (error: Exception) {
                // A cancelled job also arrives here, because CancellationException is an
                // Exception; exportJob.isCancelled selects the cancellation text.
                showError(if (exportJob?.isCancelled == true) "Exportación cancelada." else error.message ?: "No se pudo exportar.")
            } finally {
                _state.update { it.copy(isExporting = false, exportProgress = null) }
            }
        }
    }

    /**
     * Called from IO work; MutableStateFlow.update can be called from any thread.
     */
    private fun progress(text: String) = _state.update { it.copy(exportProgress = text) }

    fun cancelExport() { exportJob?.cancel() }

    /**
     * The title falls back to the project name when blank. The mix is staged in the cache, then
     * moved into a new song folder, encoded there and optionally copied to the chosen folder.
     */
    fun saveSong(title: String) = export("Preparando la mezcla…") { snapshot ->
        val format = ExportFormat.fromName(snapshot.exportFormat)
        val name = title.trim().ifBlank { snapshot.projectName }
        val id = UUID.randomUUID().toString()
        val stage = File(app.cacheDir, "master_$id.wav")
        val folder = File(songStore.root, id)
        var external: Uri? = null
        try {
            val files = buildStudioPcm(snapshot, this@MainViewModel)
            progress("Mezclando…")
            renderMaster(files, stage, snapshot)
            createSongFolder(folder)
            val master = File(folder, "master.wav")
            moveStageMaster(stage, master)
            progress("Codificando ${format.label}…")
            // A WAV export uses the master itself, so nothing is encoded separately.
            val encoded = if (format == ExportFormat.WAV) master else File(folder, "cancion.${format.extension}")
            encodeMaster(master, encoded, format, snapshot)
            // The outside copy is made only when a save folder has been chosen.
            external = settings.getString("carpeta", null)?.let { externalUriFor(encoded, name, format, it) }
            val song = SavedSong(id, name, encoded.absolutePath, master.absolutePath, format.name, System.currentTimeMillis(), external?.toString())
            // The new song is the newest, so the list stays in SongStore's order.
            val songs = listOf(song) + loadSongs(this@MainViewModel)
            writeSongs(songs)
            _state.update { it.copy(savedSongs = songs) }
            "Canción guardada: $name"
        } catch (error: Throwable) {
            // Any failure, cancellation included, removes the staged file, the song folder and any
            // outside document, then rethrows.
            stage.delete(); folder.deleteRecursively()
            external?.let { runCatching { DocumentsContract.deleteDocument(app.contentResolver, it) } }
            throw error
        }
    }

    fun toggleSongPlayback(song: SavedSong) {
        val playing = _state.value.savedSongPlayingId
        // The current player is always released first, so a tap on the playing song only stops it.
        songPlayer?.release(); songPlayer = null
        _state.update { it.copy(savedSongPlayingId = null) }
        if (playing == song.id) return
        try {
            songPlayer = MediaPlayer().apply {
                setDataSource(song.path)
                // The player releases itself at completion and clears `songPlayer` only if it is
                // still the current one.
                setOnCompletionListener { player -> player.release(); if (songPlayer === player) songPlayer = null; _state.update { it.copy(savedSongPlayingId = null) } }
                // prepare() is synchronous and runs on the caller's thread.
                prepare(); start()
            }
            _state.update { it.copy(savedSongPlayingId = song.id) }
        } catch (error: Exception) {
            songPlayer?.release(); songPlayer = null
            showError("No se pudo reproducir la canción: ${error.message}")
        }
    }

    /**
     * The file uses the format chosen on screen, not the song's saved format.
     */
    fun shareSong(song: SavedSong) = export("Preparando para compartir…") { snapshot ->
        val format = ExportFormat.fromName(snapshot.exportFormat)
        val directory = File(app.cacheDir, "compartir/${UUID.randomUUID()}")
        // Every character other than letters, digits, space, underscore and hyphen becomes "_":
        // "Hola/Mundo!" gives "Hola_Mundo_".
        val output = File(directory, "${song.title.replace(Regex("[^\\p{L}\\p{N} _-]"), "_")}.${format.extension}")
        try {
            shareSavedSongExport(directory, song, output, format, snapshot)
        } catch (error: Throwable) {
            directory.deleteRecursively(); throw error
        }
        // The new request triggers the screen's share effect, which opens the chooser and then
        // clears it.
        _state.update { it.copy(shareRequest = ShareRequest(UUID.randomUUID().toString(), output.absolutePath, format.mime)) }
        "Canción lista para compartir."
    }

    fun clearShareRequest() = _state.update { it.copy(shareRequest = null) }

    /**
     * Each call gives a new name in the cache; callers delete the file in `finally`.
     */
    private fun temporary(extension: String) = File(app.cacheDir, "exportar_${UUID.randomUUID()}.$extension")

    fun exportSong(song: SavedSong, uri: Uri) = export("Exportando la canción…") { snapshot ->
        val format = ExportFormat.fromName(snapshot.exportFormat)
        val output = temporary(format.extension)
        // The temporary file is removed whether or not the export succeeds.
        try { exportSavedSongDocument(song, output, format, snapshot.exportBitrate, this@MainViewModel, uri) } finally { output.delete() }
        "Canción exportada."
    }

    fun exportMix(uri: Uri) = export("Mezclando…") { snapshot ->
        val format = ExportFormat.fromName(snapshot.exportFormat)
        // Both the master and the encoded file are temporary, and both are deleted afterwards.
        val master = temporary("wav"); val result = temporary(format.extension)
        try {
            renderMaster(buildStudioPcm(snapshot, this@MainViewModel), master, snapshot)
            progress("Codificando ${format.label}…")
            exportMixDocument(master, result, format, snapshot, this@MainViewModel, uri)
        } finally {
            master.delete(); result.delete()
        }
        "Mezcla exportada."
    }

    fun exportVoice(uri: Uri) = export("Exportando la voz…") { snapshot ->
        val path = snapshot.voice.path ?: error("Graba una toma antes de exportar la voz.")
        val output = temporary("m4a")
        try { exportVoiceDocument(path, output, snapshot, this@MainViewModel, uri) } finally { output.delete() }
        "Voz exportada."
    }

    fun copyToDocument(file: File, uri: Uri) {
        // "wt" truncates the document, so nothing of its old content remains after a shorter copy.
        val output = app.contentResolver.openOutputStream(uri, "wt") ?: error("No se pudo abrir el destino.")
        output.use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    fun copySongToFolder(file: File, title: String, format: ExportFormat, treeUri: Uri): Uri {
        val resolver = app.contentResolver
        val parent = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))
        // The new document goes in the root of the chosen tree, named with the title and the
        // format's extension.
        val document = DocumentsContract.createDocument(resolver, parent, format.mime, "$title.${format.extension}")
            ?: error("No se pudo crear la canción en la carpeta elegida.")
        try {
            copyToDocument(file, document)
        } catch (error: Exception) {
            // A failed copy deletes the created document, ignoring errors from the delete, and
            // then rethrows.
            runCatching { DocumentsContract.deleteDocument(resolver, document) }; throw error
        }
        return document
    }

    fun getDisplayName(uri: Uri): String =
        app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: uri.lastPathSegment ?: error("Sin nombre.")

    // Proyectos, letra, marcas y diagnóstico

    private fun job(work: suspend CoroutineScope.() -> String) {
        viewModelScope.launch {
            try {
                val done = work()
                _state.update { it.copy(message = done, error = null) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                showError(error.message ?: "No se pudo completar la operación.")
            }
        }
    }

    fun saveProject(uri: Uri) = job {
        // The project takes the picked file's name without ".kjp"; if no name can be read, it
        // keeps its current name.
        val name = runCatching { getDisplayName(uri) }.getOrNull()?.removeSuffix(".kjp") ?: _state.value.projectName
        _state.update { it.copy(projectName = name) }
        // The JSON is built after the rename, so the saved file contains the new name.
        val json = sessionJson(_state.value)
        withContext(Dispatchers.IO) { saveProjectToUri(app.contentResolver, uri, json) }
        checkpoint()
        "Proyecto guardado: $name"
    }

    fun openProject(uri: Uri) = job {
        val json = readProjectJson(app.contentResolver, uri, this@MainViewModel)
        // Playback stops and the generation moves on before the new session is applied. A rejected
        // file still fails in applySession before any state changes.
        stopMixPlayback(); studioGeneration++
        applySession(json)
        checkpoint()
        prepareStudio()
        "Proyecto abierto: ${_state.value.projectName}"
    }

    fun loadLyrics(uri: Uri) = job {
        val text = readLyricsText(uri)
        // Goes through set, so the loaded lyrics are checkpointed too.
        set { it.copy(lyrics = text) }
        "Letra cargada."
    }

    fun addMarker() = set { s ->
        val id = (s.markers.maxOfOrNull { it.id } ?: 0L) + 1
        // The new marker takes the current position and an id one above the highest; the list is
        // kept sorted by position.
        s.copy(markers = (s.markers + AudioMarker(id, s.studioPositionMs, "Marca $id")).sortedWith(AudioMarkerPositionComparator()))
    }

    fun exportDiagnosticsTo(uri: Uri) = job {
        withContext(Dispatchers.IO) { exportDiagnostics(this@MainViewModel, uri) }
        "Diagnóstico exportado."
    }

    override fun onCleared() {
        // Stop errors from the recorder are ignored, so it is still released.
        playback?.close(); songPlayer?.release()
        recorder?.let { runCatching { it.stop() }; it.release() }
    }
}
