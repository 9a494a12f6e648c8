/*
 * Forwards only the error field of each UI state to the downstream collector, including null
 * values.
 */
package com.zenbelor.karaokejanny

import kotlinx.coroutines.flow.FlowCollector

internal class ErrorMapCollector(private val downstream: FlowCollector<String?>) : FlowCollector<KaraokeUiState> {
    override suspend fun emit(value: KaraokeUiState) {
        downstream.emit(value.error)
    }
}
