/*
 * Mutable per-contact holder that listSummaries fills before building ContactSummary values.
 */
package com.brilevio.simplephone.data.phone

import android.net.Uri

data class Row(var name: String, var phone: String? = null, var email: String? = null, var photo: Uri? = null, var favorite: Boolean = false)
