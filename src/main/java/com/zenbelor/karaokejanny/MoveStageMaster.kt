package com.zenbelor.karaokejanny

// Mueve la etapa al master definitivo; falla si el renombre no se pudo hacer.
internal suspend fun moveStageMaster(stageMaster: java.io.File, master: java.io.File) {
    // renameTo returns false instead of throwing; check turns that into IllegalStateException.
    check(stageMaster.renameTo(master))
}
