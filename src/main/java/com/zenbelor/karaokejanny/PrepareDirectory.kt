/*
 * Creates a directory and its parents, throwing IllegalStateException whenever mkdirs returns
 * false.
 */
package com.zenbelor.karaokejanny

import java.io.File

private fun prepareDirectory(dir: File) { check(dir.mkdirs()) }
