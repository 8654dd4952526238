/*
 * Wraps a flow of string lists so collectors receive sets, converting each emission through
 * SetCollector on every collect.
 */
package com.brilevio.simplephone.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SetFlow(
    private val flow: Flow<List<String>>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        flow.collect(SetCollector(collector))
    }
}
