package com.zenbelor.karaokejanny

import android.net.Uri

// Copia la canción codificada a la carpeta elegida por el usuario y devuelve su uri.
internal suspend fun MainViewModel.externalUriFor(encoded: java.io.File, title: String,
        format: ExportFormat, folderUri: String): Uri {
    // Uri.parse does not validate, so a malformed folderUri only fails inside copySongToFolder.
    return copySongToFolder(encoded, title, format, Uri.parse(folderUri))
}
