/*
 * Adds a MainViewModel helper that passes the voice file and optional millisecond bounds straight
 * to trimM4aFile.
 */
package com.zenbelor.karaokejanny

import java.io.File

internal suspend fun MainViewModel.trimVoiceResult(source: File, startMs: Long?, endMs: Long?) = trimM4aFile(source, startMs, endMs)
