/*
 * Exposes a flow of app contact entity lists as a flow of contact summaries by collecting the
 * source through the mapping collector.
 */
package com.brilevio.simplephone.data

import com.brilevio.simplephone.data.local.AppContactEntity
import com.brilevio.simplephone.domain.ContactSummary

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ContactRepositoryMappedFlow(
    private val flow: Flow<List<AppContactEntity>>,
    private val repository: ContactRepository,
) : Flow<List<ContactSummary>> {
    /**
     * Each call starts a fresh collection of the source flow; nothing is read until a collector
     * subscribes.
     */
    override suspend fun collect(collector: FlowCollector<List<ContactSummary>>) {
        flow.collect(
            ContactRepositoryMappedCollector(
                collector = collector,
                repository = repository,
            ),
        )
    }
}
