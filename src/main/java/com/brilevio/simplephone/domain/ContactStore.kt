/*
 * Names the two contact sources, each with a display label.
 */
package com.brilevio.simplephone.domain

enum class ContactStore(val label: String) { APP("App"), PHONE("Phone") }
