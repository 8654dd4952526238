/*
 * Renders the recent call at an index as a RecentRow whose call action dials that call's number.
 */
package com.brilevio.simplephone.ui

import androidx.compose.runtime.Composable
import com.brilevio.simplephone.domain.RecentCall

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.RecentsItemContent(
    index: Int,
    items: List<RecentCall>,
    onCall: (String) -> Unit
) {
    val call = items[index]
    RecentRow(call = call, onCall = { onCall(call.number) })
}
