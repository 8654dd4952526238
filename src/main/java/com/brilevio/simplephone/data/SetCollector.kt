/*
 * Forwards each emitted string list downstream as a set, so repeated strings collapse into one.
 */
package com.brilevio.simplephone.data

import kotlinx.coroutines.flow.FlowCollector

class SetCollector(
    private val collector: FlowCollector<Set<String>>,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        collector.emit(value.toSet())
    }
}
