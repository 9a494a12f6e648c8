/*
 * Presents a UI-state flow as its error values: each collect wraps the caller's collector in
 * ErrorMapCollector and collects the source.
 */
package com.zenbelor.karaokejanny

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ErrorMapFlow(private val source: Flow<KaraokeUiState>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(ErrorMapCollector(collector))
    }
}
