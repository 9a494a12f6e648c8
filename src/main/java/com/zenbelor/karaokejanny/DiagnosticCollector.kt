/*
 * Collects error strings and appends each non-null one to the diagnostic log on the IO dispatcher;
 * null emissions are skipped.
 */
package com.zenbelor.karaokejanny

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class DiagnosticCollector(private val model: MainViewModel) : FlowCollector<String?> {
    override suspend fun emit(error: String?) {
        error?.let {
            withContext(Dispatchers.IO) {
                appendDiagnostic(model, it)
            }
        }
    }
}
