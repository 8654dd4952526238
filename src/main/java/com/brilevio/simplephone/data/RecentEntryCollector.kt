package com.brilevio.simplephone.data

import com.brilevio.simplephone.data.local.RecentContactEntity
import com.brilevio.simplephone.domain.RecentEntry
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns each emitted list of stored rows into domain entries, keeping row order.
 */
class RecentEntryCollector(
    private val collector: FlowCollector<List<RecentEntry>>,
) : FlowCollector<List<RecentContactEntity>> {
    override suspend fun emit(value: List<RecentContactEntity>) {
        // Entries whose store is unknown or whose id is missing are skipped.
        collector.emit(value.mapNotNull(RecentContactEntity::toRecentEntry))
    }
}
