/*
 * Renders one contact's detail screen in Compose. The top-level screen gets a per-contact view
 * model, collects its UI state, and picks between a spinner, a not-found message and the
 * scrollable detail content. The content shows the avatar, name, store label, call and message
 * actions, one row per phone number with its messaging-app badges, and email and notes rows.
 * Favorite, edit and delete sit in the top bar. Delete goes through a confirmation dialog whose
 * wording depends on the store, and the view model is called only after confirmation. Dial and
 * email taps start system intents and show a toast when no app can handle them.
 */
package com.brilevio.simplephone.ui.detail

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Message
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brilevio.simplephone.data.ContactRepository
import com.brilevio.simplephone.domain.ContactDetails
import com.brilevio.simplephone.domain.ContactPhone
import com.brilevio.simplephone.domain.ContactRef
import com.brilevio.simplephone.domain.ContactStore
import com.brilevio.simplephone.messaging.MessagingApp
import com.brilevio.simplephone.messaging.MessagingApps
import com.brilevio.simplephone.ui.components.ContactAvatar
import com.brilevio.simplephone.ui.components.StoreLabel
import com.brilevio.simplephone.ui.components.FavoriteGold

/**
 * Full-screen detail view of one contact. Works for both app and phone contacts.
 *
 * Actions:
 * - **Favorite** toggles in place.
 * - **Edit** hands [ref] to [onEdit].
 * - **Delete** requires confirmation; the dialog text says which store it deletes from.
 * - A phone-number row dials; an email row opens a mail app.
 *
 * Data comes from [ContactDetailViewModel], which reloads on ON_RESUME. The model is keyed by
 * [ref]'s `stableKey` so each contact gets its own model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactDetailScreen(
    repository: ContactRepository,
    ref: ContactRef,
    onBack: () -> Unit,
    onEdit: (ContactRef) -> Unit,
) {
    // The key includes the contact's stableKey, so a different contact under the same owner gets a
    // fresh model instead of the previous contact's. The factory is used only when no model exists
    // yet under that key.
    val vm: ContactDetailViewModel = viewModel<ContactDetailViewModel>(
        key = "detail_${ref.stableKey}",
        factory = ContactDetailViewModel.factory(repository, ref),
    )
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so state
    // is read only while the screen is visible.
    val state by vm.ui.collectAsStateWithLifecycle()
    // Flag that shows the delete confirmation. remember keeps it across recompositions but not
    // across activity recreation.
    var confirmDelete by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Copied into a local so the null checks below can smart-cast it for the actions, the content
    // and the dialog.
    val details = state.details

    // Refresh on returning to this screen so the view does not show stale data.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.reload() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when (details?.store) {
                            // The generic title is used whenever details is null, which covers
                            // both loading and a missing contact.
                            ContactStore.APP -> "App contact"
                            ContactStore.PHONE -> "Phone contact"
                            null -> "Contact"
                        },
                    )
                },
                navigationIcon = {
                    // Auto-mirrored so the arrow points left in LTR and right in RTL.
                    IconButton(onClick = onBack, content = ContactDetailSingletons.backIcon)
                },
                actions = {
                    if (details != null) {
                        // Favorite, edit and delete appear only once details are loaded, so none
                        // of them can act on a contact that failed to load.
                        IconButton(
                            onClick = ToggleFavoriteRef(vm),
                            modifier = Modifier.testTag("detail_favorite"),
                        ) {
                            // Icon, description and tint all follow the same favorite flag. A
                            // favorite shows the filled star in FavoriteGold and offers Remove
                            // from favorites; otherwise it shows the outlined star in the normal
                            // content colour.
                            Icon(
                                if (details.favorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
                                contentDescription = if (details.favorite) "Remove from favorites" else "Add to favorites",
                                tint = if (details.favorite) FavoriteGold else LocalContentColor.current,
                            )
                        }
                        // Passes the ref this screen was opened with, not details.ref.
                        IconButton(
                            onClick = { onEdit(ref) },
                            modifier = Modifier.testTag("detail_edit"),
                            content = ContactDetailSingletons.editIcon,
                        )
                        // Only raises the flag; the dialog at the bottom of this function is what
                        // calls delete.
                        IconButton(
                            onClick = { confirmDelete = true },
                            modifier = Modifier.testTag("detail_delete"),
                            content = ContactDetailSingletons.deleteIcon,
                        )
                    }
                },
            )
        },
    ) { padding ->
        when {
            // Loading is checked first, so the spinner replaces the body even when details or an
            // error are already present.
            state.loading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }

            // Reached only when not loading and details is null. The view model's error is shown
            // if set, otherwise a not-found message, plus a button that calls onBack.
            details == null -> Box(
                Modifier.fillMaxSize().padding(padding).padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        state.error ?: "This contact no longer exists.",
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.height(12.dp))
                    TextButton(onClick = onBack, content = ContactDetailSingletons.backToContactsText)
                }
            }

            else -> DetailContent(details, state.error, context, Modifier.padding(padding))
        }
    }

    // The dialog is hidden whenever details is null, even if the flag is still set, so it cannot
    // describe a contact that is gone.
    if (confirmDelete && details != null) {
        // Confirm clears the flag before calling vm.delete, so the dialog closes at once. onBack
        // is handed to vm.delete rather than called here.
        DeleteDialog(
            details = details,
            deleting = state.deleting,
            onDismiss = { confirmDelete = false },
            onConfirm = { confirmDelete = false; vm.delete(onBack) },
        )
    }
}

/**
 * Scrollable body for a loaded contact. Here the error is a small inline message under the rows,
 * unlike the full-screen message used when details is null.
 */
@Composable
private fun DetailContent(
    details: ContactDetails,
    error: String?,
    // Read from LocalContext by the caller.
    context: android.content.Context,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters: the caller's padding applies outside the scroll container, while the
    // 24/16dp padding comes after verticalScroll and so scrolls with the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ContactAvatar(
            photo = details.photo,
            name = details.name,
            size = 168.dp,
            shape = RoundedCornerShape(40.dp),
        )
        Spacer(Modifier.height(16.dp))
        Text(
            details.name,
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.testTag("detail_name"),
        )
        Spacer(Modifier.height(6.dp))
        StoreLabel(store = details.store)

        Spacer(Modifier.height(16.dp))

        // Only phone contacts have a contact id; it is used to look up messaging apps per number.
        val ref = details.ref
        // The safe cast yields null for any ref that is not ContactRef.Phone, and that null goes
        // to every PhoneDetailRow.
        val contactId = (ref as? ContactRef.Phone)?.contactId

        // Call and message actions for the primary number.
        details.phone?.let { number ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // remember keyed on context and number keeps one lambda across recompositions
                // until either changes, so DetailAction is not given a new callback each time.
                DetailAction(
                    icon = Icons.Outlined.Phone,
                    label = "Call",
                    onClick = remember(context, number) { { launchDial(context, number) } },
                )
                // Message goes through MessagingApps.openSms with the primary number, independent
                // of the per-number badges below.
                DetailAction(
                    icon = Icons.Outlined.Message,
                    label = "Message",
                    onClick = remember(context, number) { { MessagingApps.openSms(context, number) } },
                    modifier = Modifier.testTag("detail_message"),
                )
            }
            // The spacer is inside let, so no gap is added when there is no primary number.
            Spacer(Modifier.height(20.dp))
        }

        // Detail rows, each icon + caption + value.
        Spacer(Modifier.height(4.dp))
        // Phone contacts may have several numbers; show each its own row (each opens the dialer).
        // When the list is empty, fall back to the single primary number.
        val phones = details.phones.ifEmpty {
            // Example: phones empty and phone = "555" gives a single primary row for 555. Both
            // empty gives no phone rows at all.
            details.phone?.let {
                listOf(ContactPhone(it, isPrimary = true))
            } ?: emptyList()
        }
        // Each row does its own messaging-app lookup. The primary row is tagged detail_phone and
        // the rest detail_phone_extra.
        phones.forEach { phone ->
            PhoneDetailRow(phone, contactId = contactId, context = context)
        }
        // The email row is tappable and opens a mail app through launchEmail.
        details.email?.let { email ->
            DetailRow(
                icon = ContactDetailSingletons.emailIcon,
                label = "Email",
                value = email,
                onClick = remember(context, email) { { launchEmail(context, email) } },
                modifier = Modifier.testTag("detail_email"),
            )
        }
        // Notes pass a null onClick, so DetailRow adds no clickable modifier and the row is not
        // interactive.
        details.notes?.let { notes ->
            DetailRow(
                icon = ContactDetailSingletons.notesIcon,
                label = "Notes",
                value = notes,
                onClick = null,
            )
        }

        // Shown below all rows, so an error coming from the view model does not hide the loaded
        // details.
        if (error != null) {
            Spacer(Modifier.height(16.dp))
            Text(
                error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * One number row in the detail screen: phone icon, caption, the number and a badge for each
 * messaging app available for it. Tapping the row dials the number.
 *
 * Each messaging badge opens its app for that number.
 */
@Composable
private fun PhoneDetailRow(
    phone: ContactPhone,
    contactId: Long?,
    context: android.content.Context,
) {
    // Recompute when the number or contact changes so a different contact does not show the
    // previous contact's app badges.
    val available = remember(phone.number, contactId) {
        // The lookup runs during composition on first use and again whenever the number or contact
        // id changes.
        MessagingApps.availableForNumber(context, phone.number, contactId)
    }
    // The whole row is the dial target. Badges carry their own clickable inside it, so a tap on a
    // badge opens that app instead of dialing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(context, phone) { { launchDial(context, phone.number) } })
            .padding(vertical = 10.dp)
            .testTag(if (phone.isPrimary) "detail_phone" else "detail_phone_extra"),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // No content description, because the Phone caption beside it already labels the row.
        Icon(Icons.Outlined.Phone, contentDescription = null)
        Column {
            Text(
                "Phone",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(phone.number, style = MaterialTheme.typography.bodyLarge)
                // One badge per app, in the order availableForNumber returns them. An empty result
                // shows only the number.
                available.forEach { app ->
                    MessagingBadge(
                        app = app,
                        onClick = remember(context, app) { { MessagingApps.open(context, app) } },
                    )
                }
            }
        }
    }
}

/** 22dp round badge rendered from the app's icon. Tagged `messaging_<packageName>` for tests. */
@Composable
private fun MessagingBadge(app: MessagingApp, onClick: () -> Unit) {
    // Converts the app's drawable to a 64x64 bitmap once per package name and reuses it. Drawing
    // it at 22dp scales it to the screen density.
    val image = remember(app.packageName) { app.icon.toBitmap(64, 64).asImageBitmap() }
    Image(
        bitmap = image,
        contentDescription = app.label,
        modifier = Modifier
            .size(22.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .testTag("messaging_${app.packageName}"),
    )
}

/** A quick action: a round tonal button above a small caption. */
@Composable
private fun DetailAction(icon: ImageVector, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier goes on the column, so a test tag covers the button and caption
    // together. Only the 48dp circle responds to taps.
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = modifier) {
        Surface(
            modifier = Modifier
                .size(48.dp)
                .clickable(onClick = onClick),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            // 12dp padding inside the 48dp surface leaves 24dp for the icon.
            Icon(
                icon,
                contentDescription = label,
                modifier = Modifier.padding(12.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** A captioned detail row; a tappable row shows a ripple and runs its [onClick]. */
@Composable
private fun DetailRow(
    icon: @Composable () -> Unit,
    label: String,
    value: String,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Modifier alone adds nothing through then(), so a null onClick leaves the row without ripple
    // or click handling.
    val clickable = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    // The caller's modifier comes first, then the clickable, then the padding, so the padding sits
    // inside the ripple area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(clickable)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        icon()
        Column(horizontalAlignment = Alignment.Start) {
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(value, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/**
 * Confirmation dialog whose title and body name the store being deleted from. While deleting is
 * true, the confirm button is disabled and relabeled.
 */
@Composable
private fun DeleteDialog(
    details: ContactDetails,
    deleting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The when over store is used as an expression with no else, so every store value needs its
    // own title and body or the code does not compile.
    val (title, body) = when (details.store) {
        ContactStore.APP -> "Delete from Simple Contacts?" to
            "This removes ${details.name} from Simple Contacts. The phone's address book is not changed."
        ContactStore.PHONE -> "Delete from the phone?" to
            "This deletes ${details.name} from your phone, including from any account it syncs with."
    }
    // Tapping outside the dialog or pressing back calls onDismiss, the same as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("delete_dialog"),
        title = { Text(title) },
        text = { Text(body) },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                enabled = !deleting,
                modifier = Modifier.testTag("confirm_delete"),
            ) {
                Text(if (deleting) "Deleting..." else "Delete")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ContactDetailSingletons.cancelText) },
    )
}

/**
 * ACTION_DIAL opens the dialer with the number filled in and needs no call permission. fromParts
 * encodes the number as the scheme-specific part, so characters such as # are escaped rather than
 * read as a fragment.
 */
private fun launchDial(context: android.content.Context, phone: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "No dialer app found", Toast.LENGTH_SHORT).show()
    }
}

/**
 * ACTION_SENDTO with a mailto Uri is matched only by apps that handle mailto. If none is
 * installed, startActivity throws ActivityNotFoundException and a toast appears instead.
 */
private fun launchEmail(context: android.content.Context, email: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null)))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "No mail app found", Toast.LENGTH_SHORT).show()
    }
}
