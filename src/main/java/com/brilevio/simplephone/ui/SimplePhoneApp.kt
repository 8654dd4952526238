package com.brilevio.simplephone.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.brilevio.simplephone.SimpleContactsApp
import com.brilevio.simplephone.data.ContactRepository
import com.brilevio.simplephone.domain.ContactRef

/** The four tabs of MainTab behind one bottom bar. */
@Composable
internal fun SimplePhoneApp(
    repository: ContactRepository,
    callViewModel: CallViewModel,
    textViewModel: TextViewModel,
    tab: MainTab,
    onTab: (MainTab) -> Unit,
) {
    // A contact to open, or a number to add, handed from Messages to the Contacts tab.
    var contactRequest by remember { mutableStateOf<ContactRef?>(null) }
    var addPhone by remember { mutableStateOf<String?>(null) }
    var fromMessages by remember { mutableStateOf(false) }
    MaterialTheme {
        Scaffold(
            bottomBar = {
                NavigationBar {
                    MainTab.entries.forEach { item ->
                        NavigationBarItem(
                            selected = item == tab,
                            onClick = {
                                fromMessages = false
                                onTab(item)
                            },
                            icon = when (item) {
                                MainTab.PHONE -> { { Icon(Icons.Filled.Phone, contentDescription = null) } }
                                MainTab.MESSAGES -> { { Icon(Icons.AutoMirrored.Filled.Message, contentDescription = null) } }
                                MainTab.CONTACTS -> { { Icon(Icons.Filled.Person, contentDescription = null) } }
                                MainTab.SETTINGS -> ComposableSingletons.settingsIcon
                            },
                            label = { Text(item.label) },
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.padding(padding)) {
                when (tab) {
                    MainTab.PHONE -> PhoneScreen(callViewModel)
                    MainTab.MESSAGES -> SimpleTextApp(
                        viewModel = textViewModel,
                        onOpenContact = {
                            contactRequest = it
                            fromMessages = true
                            onTab(MainTab.CONTACTS)
                        },
                        onAddContact = {
                            addPhone = it
                            fromMessages = true
                            onTab(MainTab.CONTACTS)
                        },
                    )
                    MainTab.CONTACTS -> SimpleContactsApp(
                        repository = repository,
                        showListBottomBar = false,
                        initialContact = contactRequest,
                        initialAddPhone = addPhone,
                        returnToMessagesOnBack = fromMessages,
                        onReturnToMessages = {
                            fromMessages = false
                            onTab(MainTab.MESSAGES)
                        },
                        onInitialRequestConsumed = {
                            contactRequest = null
                            addPhone = null
                        },
                    )
                    MainTab.SETTINGS -> SettingsScreen(textViewModel)
                }
            }
        }
    }
}
