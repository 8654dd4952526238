/*
 * Adapts a flow of stored recent rows into domain entries. Each collect call subscribes to the
 * source, and RecentEntryCollector converts every emitted list, dropping rows that can't be
 * mapped.
 */
package com.brilevio.simplephone.data

import com.brilevio.simplephone.data.local.RecentContactEntity
import com.brilevio.simplephone.domain.RecentEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RecentEntryFlow(
    private val flow: Flow<List<RecentContactEntity>>,
) : Flow<List<RecentEntry>> {
    override suspend fun collect(collector: FlowCollector<List<RecentEntry>>) {
        flow.collect(RecentEntryCollector(collector))
    }
}
