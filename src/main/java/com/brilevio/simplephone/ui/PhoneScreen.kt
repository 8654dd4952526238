package com.brilevio.simplephone.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilevio.simplephone.domain.ContactEntry
import com.brilevio.simplephone.domain.DialTab
import com.brilevio.simplephone.domain.RecentCall
import com.brilevio.simplephone.domain.callTypeLabel
import com.brilevio.simplephone.domain.dialKeys
import com.brilevio.simplephone.domain.durationLabel
import com.brilevio.simplephone.domain.firstLetter
import com.brilevio.simplephone.domain.keyLetters
import com.brilevio.simplephone.domain.recentTime
import com.brilevio.simplephone.ui.permission.ContactsPermissionState
import com.brilevio.simplephone.ui.permission.granted
import com.brilevio.simplephone.ui.permission.rememberCallPermissionState
import com.brilevio.simplephone.ui.permission.rememberContactsPermissionState

/** The dialer: keypad, recents, contacts and favourites. A call asks for CALL_PHONE first. */
@Composable
fun PhoneScreen(viewModel: CallViewModel) {
    val tab by viewModel.tab.collectAsStateWithLifecycle()
    // The number waiting for CALL_PHONE is called once it is granted.
    var waiting by remember { mutableStateOf("") }
    val permission = rememberCallPermissionState { granted -> if (granted) viewModel.call(waiting) }
    val requestPermission = remember(permission) { CallPermissionRequest(permission) }
    val placeCall: (String) -> Unit = { number ->
        if (number.isNotBlank()) {
            if (permission.granted) viewModel.call(number) else {
                waiting = number
                requestPermission()
            }
        }
    }
    val contactsPermission = rememberContactsPermissionState { granted -> if (granted) viewModel.load() }
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(viewModel) { viewModel.messages.collect(SnackbarCollector(snackbar)) }
    LaunchedEffect(viewModel) { viewModel.load() }
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            PrimaryTabRow(selectedTabIndex = tab.ordinal) {
                DialTab.entries.forEach { item ->
                    Tab(selected = item == tab, onClick = { viewModel.selectTab(item) }, text = { Text(item.label) })
                }
            }
            when (tab) {
                DialTab.KEYPAD -> Keypad(viewModel, contactsPermission, placeCall)
                DialTab.RECENTS -> Recents(viewModel, placeCall)
                DialTab.CONTACTS -> ContactsAccess(contactsPermission) { Contacts(viewModel, placeCall) }
                DialTab.FAVORITES -> ContactsAccess(contactsPermission) { Favorites(viewModel, placeCall) }
            }
        }
    }
}

/** Contacts and Favourites read the phone's contacts: without access they ask for it. */
@Composable
private fun ContactsAccess(permission: ContactsPermissionState, content: @Composable () -> Unit) {
    if (permission.readGranted) content() else Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Button(onClick = permission::request, content = ComposableSingletons.allowAccessText)
    }
}

@Composable
private fun Keypad(viewModel: CallViewModel, contactsPermission: ContactsPermissionState, placeCall: (String) -> Unit) {
    val digits by viewModel.digits.collectAsStateWithLifecycle()
    val onKey = remember(viewModel) { AppendDigitRef(viewModel) }
    val onBackspace = remember(viewModel) { BackspaceRef(viewModel) }
    var adding by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = viewModel::clear, content = ComposableSingletons.clearDigitsIcon)
            Text(
                digits,
                Modifier.weight(1f),
                style = MaterialTheme.typography.headlineMedium,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
            IconButton(onClick = onBackspace, content = ComposableSingletons.deleteLastDigitIcon)
        }
        dialKeys().chunked(3).forEach { row ->
            Row(Modifier.weight(1f)) {
                row.forEach { key -> DialKey(key, onKey, Modifier.weight(1f)) }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            if (digits.isNotEmpty()) {
                ExtendedFloatingActionButton(
                    text = ComposableSingletons.addText,
                    icon = ComposableSingletons.addIcon,
                    onClick = { adding = true },
                )
            }
            FloatingActionButton(onClick = { placeCall(digits) }, content = ComposableSingletons.callIcon)
            IconButton(onClick = onBackspace, content = ComposableSingletons.backspaceIcon)
        }
    }
    if (adding) {
        AddContactDialog(digits, contactsPermission, onAdd = viewModel::addContact, onDismiss = { adding = false })
    }
}

/** One key with its letters; held, it sounds its tone (dtmfKeyPress). */
@Composable
private fun DialKey(key: String, onKey: (String) -> Unit, modifier: Modifier) {
    Column(
        modifier
            .semantics(mergeDescendants = true) { role = Role.Button }
            .pointerInput(key, onKey) { detectTapGestures(onPress = { dtmfKeyPress(onKey, key) }) },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(key, style = MaterialTheme.typography.headlineSmall)
        Text(keyLetters(key), style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun AddContactDialog(number: String, permission: ContactsPermissionState, onAdd: (String, String) -> Unit, onDismiss: () -> Unit) {
    var name by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf(number) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletons.addContactTitle,
        text = {
            Column {
                OutlinedTextField(name, { name = it }, label = ComposableSingletons.nameLabel, singleLine = true)
                OutlinedTextField(phone, { phone = it }, label = ComposableSingletons.phoneLabel, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    // Without WRITE_CONTACTS it asks first; Add is tapped again once granted.
                    if (!permission.writeGranted) permission.request() else {
                        onAdd(name, phone)
                        onDismiss()
                    }
                },
                content = ComposableSingletons.addButtonText,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletons.cancelText) },
    )
}

@Composable
private fun Recents(viewModel: CallViewModel, placeCall: (String) -> Unit) {
    val context = LocalContext.current
    var allowed by remember { mutableStateOf(granted(context, Manifest.permission.READ_CALL_LOG)) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { result ->
        allowed = result
        if (result) viewModel.load()
    }
    if (!allowed) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Button(onClick = { launcher.launch(Manifest.permission.READ_CALL_LOG) }, content = ComposableSingletons.allowAccessText)
        }
        return
    }
    val query by viewModel.query.collectAsStateWithLifecycle()
    val recents by viewModel.recents.collectAsStateWithLifecycle()
    val onQuery = remember(viewModel) { CallSearchQueryRef(viewModel) }
    Column {
        OutlinedTextField(
            query,
            onQuery,
            Modifier.fillMaxWidth().padding(8.dp),
            label = ComposableSingletons.searchRecentsLabel,
            singleLine = true,
        )
        LazyColumn {
            items(
                count = recents.size,
                key = RecentsItemKey({ (it as RecentCall).id }, recents),
                contentType = RecentsItemContentType(RecentsItemDefaultKey, recents),
            ) { index -> RecentsItemContent(index, recents, placeCall) }
        }
    }
}

@Composable
private fun Contacts(viewModel: CallViewModel, placeCall: (String) -> Unit) {
    val query by viewModel.query.collectAsStateWithLifecycle()
    val contacts by viewModel.contacts.collectAsStateWithLifecycle()
    val onQuery = remember(viewModel) { ContactSearchQueryRef(viewModel) }
    val onToggle = remember(viewModel) { ContactsTabToggleFavorite(viewModel) }
    // A letter header before the first contact of each letter.
    val rows = remember(contacts) {
        buildList {
            var letter: Char? = null
            contacts.forEach { entry ->
                val first = firstLetter(entry.name)
                if (first != letter) add(ContactRowData(letter = first))
                letter = first
                add(ContactRowData(contact = entry))
            }
        }
    }
    Column {
        OutlinedTextField(
            query,
            onQuery,
            Modifier.fillMaxWidth().padding(8.dp),
            label = ComposableSingletons.searchContactsLabel,
            singleLine = true,
        )
        LazyColumn {
            items(rows) { row ->
                row.letter?.let {
                    Text(it.toString(), Modifier.padding(horizontal = 16.dp, vertical = 4.dp), style = MaterialTheme.typography.titleSmall)
                }
                row.contact?.let { entry -> ContactRow(entry, { placeCall(entry.number) }, { onToggle(entry) }) }
            }
        }
    }
}

@Composable
private fun Favorites(viewModel: CallViewModel, placeCall: (String) -> Unit) {
    val favorites by viewModel.favorites.collectAsStateWithLifecycle()
    val onToggle = remember(viewModel) { FavoritesTabToggleFavorite(viewModel) }
    LazyColumn(Modifier.fillMaxSize()) {
        items(
            count = favorites.size,
            key = FavoritesItemKey({ (it as ContactEntry).contactId }, favorites),
            contentType = FavoritesItemContentType(FavoritesItemDefaultKey, favorites),
        ) { index -> FavoritesItemContent(index, favorites, { placeCall(it.number) }, onToggle) }
    }
}

/** A call-log row: name (or number), type, time and duration; tapping calls back. */
@Composable
internal fun RecentRow(call: RecentCall, onCall: () -> Unit) {
    ListItem(
        headlineContent = { Text(call.name) },
        supportingContent = {
            Text(listOf(callTypeLabel(call.type), recentTime(call.date), durationLabel(call.duration)).filter { it.isNotEmpty() }.joinToString(" · "))
        },
        modifier = Modifier.clickable(onClick = onCall),
    )
}

/** A phone contact: name and number, a star for favourites; tapping calls it. */
@Composable
internal fun ContactRow(entry: ContactEntry, onOpen: () -> Unit, onToggleFavorite: () -> Unit) {
    ListItem(
        headlineContent = { Text(entry.name) },
        supportingContent = { Text(entry.number) },
        trailingContent = {
            IconButton(onClick = onToggleFavorite) {
                Icon(
                    if (entry.starred) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = if (entry.starred) "Remove from favorites" else "Add to favorites",
                )
            }
        },
        modifier = Modifier.clickable(onClick = onOpen),
    )
}
