package com.zenbelor.karaokejanny

// Crea la carpeta de la canción; falla si no se pudo crear.
internal suspend fun createSongFolder(dir: java.io.File) {
    // mkdirs returns false if the folder already exists, so that also fails.
    check(dir.mkdirs()) { "No se pudo crear la carpeta de la canción." }
}
