/*
 * Drives the Messages tab as a small state machine. Two saved flags, settings and newMessage,
 * together with the view model's openThread, choose one of four screens: settings, the new-message
 * picker, an open thread, or the conversation list. Read, notification and role state lives in
 * composable state, is refreshed on resume and after each launcher result, and is handed to the
 * screens as one Access object with launcher callbacks. The list screen filters by the view
 * model's query and manages bulk selection, a per-conversation action dialog, delete confirmation
 * and export to a user-chosen text document. The thread screen shows messages, the composer and
 * dictation, and the picker returns a number through onPick.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.brilevio.simplephone.ui

import android.Manifest
import android.provider.Telephony
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brilevio.simplephone.domain.ContactRef
import com.brilevio.simplephone.domain.Conversation
import com.brilevio.simplephone.domain.Message
import com.brilevio.simplephone.domain.MessageContact
import com.brilevio.simplephone.domain.conversationTime
import com.brilevio.simplephone.domain.looksLikePhoneNumber
import com.brilevio.simplephone.domain.messageTime
import com.brilevio.simplephone.sms.SmsPermissions
import com.brilevio.simplephone.sms.SmsRole
import com.brilevio.simplephone.ui.components.ContactAvatar
import com.brilevio.simplephone.ui.permission.deniedForGood
import com.brilevio.simplephone.ui.permission.openAppSettings

/*
 * Fixed labels and icons come from SimpleTextAppSingletons, or through text() and icon(), whose
 * lambdas capture.
 */
private fun text(label: String): @Composable () -> Unit = { Text(label) }

/**
 * Returns a new lambda on each call, unlike the shared SimpleTextAppSingletons values, and the
 * description doubles as the accessibility label.
 */
private fun icon(image: ImageVector, description: String): @Composable () -> Unit = { Icon(image, contentDescription = description) }

/**
 * The Messages tab: the conversation list, a thread, the new-message picker and the messaging
 * settings. [onSelectionModeChanged] tells the host when bulk selection starts and ends.
 */
@Composable
fun SimpleTextApp(
    viewModel: TextViewModel,
    onOpenContact: (ContactRef) -> Unit,
    onAddContact: (String) -> Unit,
    onSelectionModeChanged: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    // Whenever this is non-null a thread is open, and the when below shows it unless settings or
    // the picker is still flagged.
    val openThread by viewModel.openThread.collectAsStateWithLifecycle()
    // rememberSaveable keeps these two flags across configuration changes, so the same screen
    // comes back after rotation.
    var newMessage by rememberSaveable { mutableStateOf(false) }
    var settings by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so the value is read when this first composes and then changes only through
    // the resume observer and the launcher callbacks below.
    var canRead by remember { mutableStateOf(SmsPermissions.hasRead(context)) }
    var canNotify by remember { mutableStateOf(SmsPermissions.canNotify(context)) }
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on viewModel, so collection runs for as long as this stays composed and restarts only
    // if a different view model arrives.
    LaunchedEffect(viewModel) { viewModel.messagesFlow.collect(SnackbarCollector(snackbarHostState)) }

    // Permissions and the SMS role can change in system settings while the app is away.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner and the view model, so a change in either disposes the returned result
    // and registers a fresh observer.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.refreshDefaultRole()
                canNotify = SmsPermissions.canNotify(context)
                // Only a new grant is acted on. If read access was already known, nothing reruns,
                // so onPermissionReady fires once for each change from denied to granted.
                if (!canRead && SmsPermissions.hasRead(context)) {
                    canRead = true
                    viewModel.onPermissionReady()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    // The activity result itself is ignored, and the role is re-read whatever the user chose in
    // the system dialog.
    val roleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        viewModel.refreshDefaultRole()
    }
    val requestRole = { roleLauncher.launch(SmsRole.requestIntent(context)) }
    // The granted flag passed in is ignored, and canNotify is re-read from the system instead.
    val notifyLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        canNotify = SmsPermissions.canNotify(context)
    }
    var permanentlyDenied by remember { mutableStateOf(false) }
    // The per-permission result map is ignored, and hasRead decides. Only a failed read grant
    // leads to the permanently-denied check.
    val smsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        canRead = SmsPermissions.hasRead(context)
        if (canRead) viewModel.onPermissionReady()
        // Denied with "don't ask again": only the system settings can grant it now.
        else permanentlyDenied = deniedForGood(context, arrayOf(Manifest.permission.READ_SMS))
    }
    // Dictation asks for the microphone; the answer taps the mic again, so a grant starts it.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        viewModel.toggleDictation()
    }
    // Rebuilt on each recomposition from the current flags, so screens always see fresh values
    // without holding state of their own.
    val access = Access(
        canRead = canRead,
        permanentlyDenied = permanentlyDenied,
        canNotify = canNotify,
        requestSms = { smsLauncher.launch(SmsPermissions.sms) },
        openSettings = { openAppSettings(context) },
        requestNotifications = { notifyLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) },
        requestRole = requestRole,
        requestMic = { micLauncher.launch(Manifest.permission.RECORD_AUDIO) },
    )

    // A local copy lets the null check below smart-cast, which the delegated openThread property
    // does not allow.
    val thread = openThread
    // A thread opened from outside (a notification, an sms: link) shows over the picker and settings.
    LaunchedEffect(thread) {
        // Also runs when the thread closes (null), and then it does nothing. Example: with
        // settings shown and a notification opening thread 7, settings shows for one frame, this
        // clears both flags, and the thread screen follows.
        if (thread != null) {
            newMessage = false
            settings = false
        }
    }
    when {
        // Order matters: settings beats the picker, which beats an open thread. That is why the
        // effect above clears both flags when a thread opens.
        settings -> {
            BackHandler { settings = false }
            SettingsScreen(
                viewModel,
                title = SimpleTextAppSingletons.settingsTitle,
                navigationIcon = { IconButton(onClick = { settings = false }, content = SimpleTextAppSingletons.backIcon) },
            )
        }
        // The flag is cleared before openAddress, so once the view model sets openThread the
        // thread branch is the one that matches.
        newMessage -> NewMessageScreen(
            snackbarHostState = snackbarHostState,
            onBack = { newMessage = false },
            onPick = {
                newMessage = false
                viewModel.openAddress(it)
            },
        )
        // threadId may be null, and ThreadScreen then hides the export action.
        thread != null -> ThreadScreen(viewModel, thread.threadId, thread.address, thread.name, access, snackbarHostState, onOpenContact, onAddContact)
        else -> ConversationListScreen(
            viewModel = viewModel,
            access = access,
            snackbarHostState = snackbarHostState,
            onNewMessage = { newMessage = true },
            onSettings = { settings = true },
            onSelectionModeChanged = onSelectionModeChanged,
        )
    }
}

/** What the screens know and ask about permissions and the SMS role. */
private class Access(
    val canRead: Boolean,
    val permanentlyDenied: Boolean,
    val canNotify: Boolean,
    val requestSms: () -> Unit,
    val openSettings: () -> Unit,
    val requestNotifications: () -> Unit,
    val requestRole: () -> Unit,
    val requestMic: () -> Unit,
)

/**
 * Renders the conversation list with its permission and role banners, search, bulk-selection bar
 * and dialogs. Selection mode is simply a non-empty selection set from the view model.
 */
@Composable
private fun ConversationListScreen(
    viewModel: TextViewModel,
    access: Access,
    snackbarHostState: SnackbarHostState,
    onNewMessage: () -> Unit,
    onSettings: () -> Unit,
    onSelectionModeChanged: (Boolean) -> Unit,
) {
    val conversations by viewModel.conversations.collectAsStateWithLifecycle()
    val loading by viewModel.loading.collectAsStateWithLifecycle()
    val query by viewModel.query.collectAsStateWithLifecycle()
    val defaultSms by viewModel.defaultSms.collectAsStateWithLifecycle()
    /**
     * The State object is kept, not only its value, and handed to ConversationListItem, whose
     * remember keys leave the selection out.
     */
    val selectionState = viewModel.selection.collectAsStateWithLifecycle()
    val selection = selectionState.value
    val selectionMode = selection.isNotEmpty()
    var searching by rememberSaveable { mutableStateOf(false) }
    /**
     * Held as a MutableState object rather than a delegate so it can be passed to
     * ConversationListItem. A non-null value opens the action dialog below.
     */
    val actionConversation = remember { mutableStateOf<Conversation?>(null) }
    /**
     * Null means no dialog. A list of one or more ids opens the delete confirmation.
     */
    var deleting by remember { mutableStateOf<List<Long>?>(null) }
    /**
     * Holds the ids between launching the document picker and its result. If the user cancels, the
     * uri is null and nothing is exported.
     */
    var exporting by remember { mutableStateOf<List<Long>>(emptyList()) }
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) viewModel.exportThreads(exporting, uri)
    }
    /**
     * The ids must be stored before launch, because the result callback reads exporting rather
     * than anything passed to launch.
     */
    val export = { ids: List<Long>, name: String ->
        exporting = ids
        exportLauncher.launch(name)
    }

    /**
     * Runs on each entry to and exit from selection mode, reporting the new mode. The returned
     * result is disposed on the next change and when this leaves composition.
     */
    DisposableEffect(selectionMode) {
        onSelectionModeChanged(selectionMode)
        OnSelectionModeDisposable(onSelectionModeChanged)
    }
    /**
     * Enabled only in selection mode, so otherwise back goes to the host. remember keeps one
     * action instance per view model.
     */
    BackHandler(enabled = selectionMode, onBack = remember(viewModel) { ClearSelectionAction(viewModel) })

    /**
     * The query is trimmed. Name and snippet match case-insensitively, the address
     * case-sensitively, and an empty query keeps everything. Example: " ann " becomes "ann" and
     * matches the name "Anna".
     */
    val shown = conversations.filter {
        val q = query.trim()
        q.isEmpty() || it.name.contains(q, ignoreCase = true) || it.address.contains(q) || it.snippet.contains(q, ignoreCase = true)
    }
    Scaffold(
        topBar = {
            if (selectionMode) {
                // With every selected thread already pinned, the pin button unpins all of them;
                // otherwise it pins all. Example: 3 selected with 2 pinned gives allPinned false,
                // so all three get pinned.
                TopAppBar(
                    title = { Text("${selection.size} selected") },
                    navigationIcon = { IconButton(onClick = remember(viewModel) { ClearSelectionAction(viewModel) }, content = SimpleTextAppSingletons.cancelSelectionIcon) },
                    actions = {
                        IconButton(onClick = remember(viewModel) { SelectAllAction(viewModel) }, content = SimpleTextAppSingletons.selectAllIcon)
                        val allPinned = selection.all { id -> conversations.any { it.threadId == id && it.pinned } }
                        IconButton(onClick = { viewModel.setPinned(selection, !allPinned) }, content = icon(Icons.Outlined.PushPin, if (allPinned) "Unpin" else "Pin"))
                        IconButton(onClick = { viewModel.markThreadsRead(selection, true) }, content = SimpleTextAppSingletons.markReadIcon)
                        IconButton(onClick = { export(selection.toList(), "chats.txt") }, content = SimpleTextAppSingletons.exportSelectedIcon)
                        IconButton(onClick = { deleting = selection.toList() }, content = SimpleTextAppSingletons.deleteIcon)
                    },
                )
            } else {
                // Export all uses the full conversation list, not the search-filtered one, and is
                // disabled when there are none.
                TopAppBar(
                    title = text("Messages"),
                    actions = {
                        IconButton(onClick = { searching = !searching }, content = SimpleTextAppSingletons.searchIcon)
                        IconButton(
                            onClick = { export(conversations.map { it.threadId }, "chats.txt") },
                            enabled = conversations.isNotEmpty(),
                            content = SimpleTextAppSingletons.exportAllIcon,
                        )
                        IconButton(onClick = onSettings, content = SimpleTextAppSingletons.settingsIcon)
                    },
                )
            }
        },
        floatingActionButton = {
            if (!selectionMode && access.canRead) FloatingActionButton(onClick = onNewMessage, content = SimpleTextAppSingletons.newMessageIcon)
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Without read access the rest of the column (banners, search, list) is skipped
            // entirely.
            if (!access.canRead) {
                Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Allow access to SMS to see and send your messages.")
                    Button(onClick = access.requestSms, content = SimpleTextAppSingletons.allowAccessText)
                    if (access.permanentlyDenied) TextButton(onClick = access.openSettings, content = SimpleTextAppSingletons.openSettingsText)
                }
                return@Column
            }
            // The role banner and the notification banner are independent, so both can show at
            // once.
            if (!defaultSms) Banner("Make this the default SMS app to receive and save messages.") {
                Button(onClick = access.requestRole, content = SimpleTextAppSingletons.setDefaultText)
            }
            if (!access.canNotify) Banner("Notifications are off, so new messages won't alert you.") {
                Button(onClick = access.requestNotifications, content = SimpleTextAppSingletons.turnOnNotificationsText)
            }
            // The field stays visible while a query remains even if searching is off. Only the
            // clear button both empties the query and hides it.
            if (searching || query.isNotEmpty()) {
                OutlinedTextField(
                    value = query,
                    onValueChange = remember(viewModel) { SetQueryAction(viewModel) },
                    placeholder = SimpleTextAppSingletons.searchChatsLabel,
                    leadingIcon = SimpleTextAppSingletons.searchLeadingIcon,
                    trailingIcon = {
                        IconButton(
                            onClick = {
                                viewModel.setQuery("")
                                searching = false
                            },
                            content = SimpleTextAppSingletons.clearSearchIcon,
                        )
                    },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            // Checks the unfiltered list and waits for loading to finish. A search with no matches
            // shows an empty list without this prompt.
            if (conversations.isEmpty() && !loading) {
                Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("No conversations yet")
                    Button(onClick = onNewMessage, content = SimpleTextAppSingletons.newMessageButtonContent)
                }
            }
            // Rebuilt only when the filtered list, the mode or the view model changes. The
            // selection is read through selectionState instead.
            val item = remember(shown, selectionMode, viewModel) {
                ConversationListItem(shown, selectionMode, viewModel, selectionState, actionConversation)
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by threadId, so items keep their identity when the list reorders,
                // for example after pinning.
                items(
                    count = shown.size,
                    key = ConversationListItemKey({ (it as Conversation).threadId }, shown),
                    contentType = ConversationListContentType(ConversationListNullKey, shown),
                ) { index -> item(this, index) }
            }
        }
    }

    /**
     * Each action closes the dialog before acting, so the dialog never lingers over the resulting
     * change.
     */
    actionConversation.value?.let { conversation ->
        val close = { actionConversation.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(conversation.name) },
            text = {
                Column {
                    MenuAction("Select") { close(); viewModel.toggleSelection(conversation.threadId) }
                    MenuAction(if (conversation.pinned) "Unpin" else "Pin") { close(); viewModel.togglePin(conversation) }
                    // The same flag picks the label and the value passed: an unread thread is
                    // marked read (true), a read one unread (false).
                    val unread = conversation.unreadCount > 0
                    MenuAction(if (unread) "Mark read" else "Mark unread") {
                        close()
                        viewModel.markThreadsRead(listOf(conversation.threadId), unread)
                    }
                    MenuAction("Export chat") { close(); export(listOf(conversation.threadId), "${conversation.name}.txt") }
                    // Delete only fills deleting, so it still goes through the confirmation dialog
                    // below.
                    TextButton(onClick = { close(); deleting = listOf(conversation.threadId) }, content = SimpleTextAppSingletons.deleteActionText)
                }
            },
            confirmButton = { TextButton(onClick = close, content = SimpleTextAppSingletons.closeText) },
        )
    }
    /**
     * One id uses the shared title, several use a built one. Example: 2 ids gives "Delete 2
     * conversations?". Confirm clears deleting before calling deleteThreads.
     */
    deleting?.let { ids ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = if (ids.size == 1) SimpleTextAppSingletons.deleteConversationTitle else { { Text("Delete ${ids.size} conversations?") } },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleting = null
                        viewModel.deleteThreads(ids)
                    },
                    content = SimpleTextAppSingletons.confirmDeleteText,
                )
            },
            dismissButton = { TextButton(onClick = { deleting = null }, content = SimpleTextAppSingletons.cancelText) },
        )
    }
}

/**
 * A text button with a label, used for each row of the action dialog.
 */
@Composable
private fun MenuAction(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(label) }
}

/**
 * A full-width card whose text takes the spare width, so the action keeps its natural size at the
 * end of the row.
 */
@Composable
private fun Banner(text: String, action: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, Modifier.weight(1f).padding(end = 8.dp), style = MaterialTheme.typography.bodyMedium)
            action()
        }
    }
}

/**
 * One list row. An unread count above zero bolds the name and shows a badge. Clicks and long
 * presses go to the caller, which decides between opening and selecting.
 */
@Composable
fun ConversationRow(
    conversation: Conversation,
    isSelected: Boolean,
    selectionMode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val unread = conversation.unreadCount > 0
    ListItem(
        headlineContent = {
            Text(conversation.name, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = if (unread) FontWeight.Bold else null)
        },
        supportingContent = { Text(conversation.snippet, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingContent = {
            if (selectionMode) Checkbox(checked = isSelected, onCheckedChange = null)
            else ContactAvatar(photo = null, name = conversation.name, size = 40.dp)
        },
        trailingContent = {
            Column(horizontalAlignment = Alignment.End) {
                // The date sits above a row holding the pin icon and the unread badge, either of
                // which may be absent.
                Text(conversationTime(conversation.date), style = MaterialTheme.typography.labelSmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (conversation.pinned) Icon(Icons.Outlined.PushPin, contentDescription = "Pinned", modifier = Modifier.size(16.dp))
                    if (unread) Badge { Text("${conversation.unreadCount}") }
                }
            }
        },
        colors = if (isSelected) ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.secondaryContainer) else ListItemDefaults.colors(),
        modifier = Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick),
    )
}

/**
 * Renders one thread: contact actions, the role banner, messages and the composer with dictation
 * and send. A null threadId hides the export action.
 */
@Composable
private fun ThreadScreen(
    viewModel: TextViewModel,
    threadId: Long?,
    address: String,
    name: String,
    access: Access,
    snackbarHostState: SnackbarHostState,
    onOpenContact: (ContactRef) -> Unit,
    onAddContact: (String) -> Unit,
) {
    val messages by viewModel.messages.collectAsStateWithLifecycle()
    val composer by viewModel.composer.collectAsStateWithLifecycle()
    val sending by viewModel.sending.collectAsStateWithLifecycle()
    val micState by viewModel.micState.collectAsStateWithLifecycle()
    val defaultSms by viewModel.defaultSms.collectAsStateWithLifecycle()
    // Keyed on address, so opening another thread resets the contact to null until resolveContact
    // answers.
    var contact by remember(address) { mutableStateOf<ContactRef?>(null) }
    // The callback sets contact from the lookup's ref, which switches the top-bar button between
    // opening and adding a contact.
    LaunchedEffect(address) { viewModel.resolveContact(address) { contact = it.ref } }
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) viewModel.exportThread(threadId, uri)
    }
    val listState = rememberLazyListState()
    // Keyed on the count, so it jumps to the last message only when messages are added or removed,
    // not when one changes in place.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }
    // A message that arrives while the thread is open is read at once.
    val unread = messages.count { !it.read && !it.isSent }
    // Runs again only when the count of unread received messages changes. Example: 0 to 1 marks
    // the thread read, and the drop back to 0 does nothing.
    LaunchedEffect(unread) { if (unread > 0) viewModel.markOpenThreadRead() }
    val context = LocalContext.current
    // Leaving while recording stops the microphone first.
    val close = {
        viewModel.stopDictationEarly()
        viewModel.closeThread()
    }
    // System back and the top-bar arrow share close, so both stop dictation first.
    BackHandler(onBack = close)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The address line shows only when the name differs, so a thread named by
                        // its number shows it once.
                        if (name != address) Text(address, style = MaterialTheme.typography.bodySmall)
                    }
                },
                navigationIcon = { IconButton(onClick = close, content = SimpleTextAppSingletons.backIcon) },
                actions = {
                    val known = contact
                    if (known != null) {
                        IconButton(onClick = { onOpenContact(known) }, content = icon(Icons.Outlined.Person, "Open contact"))
                    } else {
                        IconButton(onClick = { onAddContact(address) }, content = icon(Icons.Outlined.PersonAdd, "Add contact"))
                    }
                    if (threadId != null) IconButton(onClick = { exportLauncher.launch("$name.txt") }, content = SimpleTextAppSingletons.exportChatIcon)
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            if (!defaultSms) Banner("Only the default SMS app can save the messages it sends.") {
                TextButton(onClick = access.requestRole, content = SimpleTextAppSingletons.setAsDefaultText)
            }
            // The item builder is rebuilt only when the message list changes, and rows are keyed
            // by message id.
            val item = remember(messages) { MessageListItem(messages) }
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
                items(
                    count = messages.size,
                    key = ThreadListItemKey({ (it as Message).id }, messages),
                    contentType = ThreadListContentType(ThreadListNullKey, messages),
                ) { index -> item(this, index) }
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = composer,
                    onValueChange = remember(viewModel) { SetComposerAction(viewModel) },
                    placeholder = SimpleTextAppSingletons.messageLabel,
                    modifier = Modifier.weight(1f),
                )
                // Permission is checked at tap time. Without it the tap asks for the microphone,
                // and the launcher result then toggles dictation.
                IconButton(onClick = { if (SmsPermissions.canRecord(context)) viewModel.toggleDictation() else access.requestMic() }) {
                    // Covers every MicState, so the button shows a mic, a stop icon or a spinner.
                    when (micState) {
                        MicState.IDLE -> Icon(Icons.Outlined.Mic, contentDescription = "Dictate")
                        MicState.RECORDING -> Icon(Icons.Outlined.Stop, contentDescription = "Stop dictation")
                        MicState.TRANSCRIBING -> CircularProgressIndicator(Modifier.size(24.dp))
                    }
                }
                // Disabled while a send is in progress, so a second tap can't start another send.
                IconButton(
                    onClick = remember(viewModel) { SendAction(viewModel) },
                    enabled = !sending,
                    content = icon(Icons.AutoMirrored.Outlined.Send, "Send"),
                )
            }
        }
    }
}

/**
 * Draws one bubble, aligned right and tinted for sent messages. The status label is picked by the
 * first matching case: received messages get none, delivered beats failed, and failed beats
 * sending. Example: a sent message with type SENT, no pending status and no delivery shows "Sent",
 * while one of any other type shows "Sending".
 */
@Composable
fun MessageBubble(message: Message) {
    val state = when {
        !message.isSent -> null
        message.delivered -> "Delivered"
        message.type == Telephony.Sms.MESSAGE_TYPE_FAILED || message.status == Telephony.Sms.STATUS_FAILED -> "Failed"
        message.status == Telephony.Sms.STATUS_PENDING || message.type != Telephony.Sms.MESSAGE_TYPE_SENT -> "Sending"
        else -> "Sent"
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = if (message.isSent) Arrangement.End else Arrangement.Start,
    ) {
        Surface(
            color = if (message.isSent) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier.widthIn(max = 300.dp),
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                Text(message.body)
                // listOfNotNull drops a null status, so a received message shows only its time,
                // with no separator.
                Text(listOfNotNull(messageTime(message.date), state).joinToString(" · "), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Lets the user type a name or number and pick a contact or the typed number. The query lives in
 * the view model from viewModel(), which belongs to the surrounding ViewModelStoreOwner, so close
 * and pick both clear it before leaving.
 */
@Composable
private fun NewMessageScreen(snackbarHostState: SnackbarHostState, onBack: () -> Unit, onPick: (String) -> Unit) {
    val viewModel: NewMessageViewModel = viewModel()
    val query by viewModel.query.collectAsStateWithLifecycle()
    val contacts by viewModel.contacts.collectAsStateWithLifecycle()
    val close = {
        viewModel.setQuery("")
        onBack()
    }
    val pick = { number: String ->
        viewModel.setQuery("")
        onPick(number)
    }
    // Loads contacts once per view model instance when the picker opens.
    LaunchedEffect(viewModel) { viewModel.load() }
    BackHandler(onBack = close)
    Scaffold(
        topBar = {
            TopAppBar(
                title = text("New message"),
                navigationIcon = { IconButton(onClick = close, content = SimpleTextAppSingletons.backIcon) },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            OutlinedTextField(
                value = query,
                onValueChange = remember(viewModel) { SetQueryFunction(viewModel) },
                placeholder = text("Name or number"),
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // When the text looks like a number, an extra row offers the trimmed text itself above
            // the contact list.
            if (looksLikePhoneNumber(query)) {
                ListItem(
                    headlineContent = { Text("Send to ${query.trim()}") },
                    modifier = Modifier.clickable { pick(query.trim()) },
                )
            }
            val content = remember(contacts, pick) { ContactItemContent(contacts, pick) }
            LazyColumn(Modifier.fillMaxSize()) {
                // Keyed by phone, and LazyColumn keys must be unique, so the contact list must not
                // repeat a phone number.
                items(
                    count = contacts.size,
                    key = ItemsKeyFunction({ (it as MessageContact).phone }, contacts),
                    contentType = ItemsContentTypeFunction(ItemsNullKey, contacts),
                ) { index -> content(this, index) }
            }
        }
    }
}

/**
 * One contact row showing name, phone and avatar photo. A tap anywhere on the row calls onClick.
 */
@Composable
fun ContactRow(contact: MessageContact, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(contact.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = { Text(contact.phone) },
        leadingContent = { ContactAvatar(photo = contact.photo, name = contact.name, size = 40.dp) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}
