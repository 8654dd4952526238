package com.brilevio.simplephone.data.phone

/**
 * One contacts-provider write, turned into a ContentProviderOperation by
 * toContentProviderOperations. InsertData names its raw contact either by a back reference into
 * the same batch or by id.
 */
sealed interface PhoneOp {
    data class InsertRawContact(val accountName: String?, val accountType: String?) : PhoneOp

    data class InsertData(
        val rawContactBackRef: Int? = null,
        val rawContactId: Long? = null,
        val mimeType: String,
        val values: Map<String, Any?>,
    ) : PhoneOp

    data class UpdateData(val rowId: Long, val values: Map<String, Any?>) : PhoneOp

    data class DeleteData(val rowId: Long) : PhoneOp

    data class DeleteContact(val contactId: Long) : PhoneOp
}
