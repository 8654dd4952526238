package com.brilevio.simplephone

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun startsWithTheFourTabsAndTheContactList() {
        launch()
        // "Phone" and "Contacts" also label a chip and a list tab, so the first match is the bottom bar's.
        for (text in listOf("Phone", "Messages", "Contacts", "Settings", "Recent", "Favorites")) {
            compose.onAllNodesWithText(text).onFirst().assertIsDisplayed()
        }
    }
}
