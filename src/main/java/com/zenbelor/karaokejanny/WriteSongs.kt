/*
 * Passes the whole saved-song list to the view model's songStore for writing.
 */
package com.zenbelor.karaokejanny

internal suspend fun MainViewModel.writeSongs(songs: List<SavedSong>) {
    songStore.write(songs)
}
