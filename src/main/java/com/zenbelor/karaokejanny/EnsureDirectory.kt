/*
 * Throws IllegalStateException unless the directory already exists or can be created.
 */
package com.zenbelor.karaokejanny

import java.io.File

private fun ensureDirectory(directory: File) {
    check(directory.isDirectory || directory.mkdirs())
}
