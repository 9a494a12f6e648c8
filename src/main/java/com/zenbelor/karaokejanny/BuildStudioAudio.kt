/*
 * Wraps the music and vocal files, in pair order, into a StudioAudio.
 */
package com.zenbelor.karaokejanny

import java.io.File

internal suspend fun buildStudioAudio(
    files: Pair<File, File>
): StudioAudio = StudioAudio(files.first, files.second)
