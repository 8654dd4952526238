/*
 * Adapts a downstream collector of contact summaries so it can receive lists of app-database
 * contact entities. It converts each emitted list element by element and then forwards the whole
 * converted list.
 */
package com.brilevio.simplephone.data

import com.brilevio.simplephone.data.local.AppContactEntity
import com.brilevio.simplephone.domain.ContactRef
import com.brilevio.simplephone.domain.ContactStore
import com.brilevio.simplephone.domain.ContactSummary

import kotlinx.coroutines.flow.FlowCollector

internal class ContactRepositoryMappedCollector(
    private val collector: FlowCollector<List<ContactSummary>>,
    private val repository: ContactRepository,
) : FlowCollector<List<AppContactEntity>> {
    override suspend fun emit(value: List<AppContactEntity>) {
        // Each entity becomes an APP-store summary whose ref is its database id. The photo is
        // resolved through the repository's photo store for every entity on every emission.
        collector.emit(
            value.map { entity ->
                ContactSummary(
                    ref = ContactRef.App(entity.id),
                    store = ContactStore.APP,
                    name = entity.name,
                    phone = entity.phone,
                    email = entity.email,
                    photo = repository.photoStore.source(entity.photoFile),
                )
            },
        )
    }
}
