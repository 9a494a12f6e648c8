/*
 * Runs one editor operation on a source file through PcmEditor, with fresh, randomly named WAV
 * outputs in the assets directory. "copy" and "cut" first extract the start–end range into a
 * clipboard fragment. Every operation except "copy" then produces a processed file: "cut" is sent
 * as "silence", "bake" is sent as "copy" over 0 to frames, and any other name is passed unchanged.
 * Both created files are handed back through the ObjectRef parameters.
 */
package com.zenbelor.karaokejanny

import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

internal fun runEditorOperation(
    directory: File,
    operation: String,
    clipboardFile: Ref.ObjectRef<File?>,
    source: File,
    start: Long,
    end: Long,
    snapshot: KaraokeUiState,
    outputRef: Ref.ObjectRef<File?>,
    clip: EditorClipboard?,
    frames: Long,
    destination: Long,
    job: Job?,
) {
    // The assets directory must exist before any fragment or output is written.
    // An existing directory is accepted as well as a new one.
    check(directory.mkdirs() || directory.isDirectory)
    if (operation == "copy" || operation == "cut") {
        val fragment = File(directory, "fragmento_${UUID.randomUUID()}.wav")
        // The reference is assigned before the edit, so the caller still holds the fragment file
        // if the edit throws.
        clipboardFile.element = fragment
        // The cancel check is true only when a job exists and is no longer active, so a null job
        // never cancels.
        PcmEditor.edit(
            source,
            null,
            fragment,
            "copy",
            start,
            end,
            0L,
            1f,
            { job?.isActive == false },
        )
    }
    if (operation != "copy") {
        val processed = File(directory, "${snapshot.editorTarget}_${UUID.randomUUID()}.wav")
        outputRef.element = processed
        // The clipboard file is passed as donor only when a clip is present; otherwise null is
        // passed.
        val donor = clip?.let { File(it.path) }
        PcmEditor.edit(
            source,
            donor,
            processed,
            if (operation == "cut") "silence" else if (operation == "bake") "copy" else operation,
            if (operation == "bake") 0L else start,
            if (operation == "bake") frames else end,
            destination,
            snapshot.editorPasteLevel,
            { job?.isActive == false },
        )
    }
}
