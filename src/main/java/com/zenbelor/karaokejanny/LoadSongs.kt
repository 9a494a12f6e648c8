/*
 * Returns the saved songs read from the model's song store.
 */
package com.zenbelor.karaokejanny

internal suspend fun loadSongs(model: MainViewModel): List<SavedSong> {
    return model.songStore.read()
}
