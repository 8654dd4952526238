/*
 * Pairs a messenger's package, display label and contact account type.
 */
package com.brilevio.simplephone.messaging

internal data class Service(val packageName: String, val label: String, val accountType: String)
