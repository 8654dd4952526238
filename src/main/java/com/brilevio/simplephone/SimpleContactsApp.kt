/*
 * Hosts the contacts navigation graph in Compose. It starts at the contact list and routes to the
 * add, detail, edit and crop destinations. An initial contact or add request from the caller
 * becomes a single navigation each time those values change, and is then reported through
 * onInitialRequestConsumed. Detail and edit routes come in app and phone forms, matching the two
 * ContactRef kinds. The form and crop screens pass the picked image URI and the cropped file path
 * through the form entry's savedStateHandle, and returnToMessagesOnBack adds a call to
 * onReturnToMessages when leaving a detail screen or a new-contact form.
 */
package com.brilevio.simplephone

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.brilevio.simplephone.data.ContactRepository
import com.brilevio.simplephone.domain.ContactRef
import com.brilevio.simplephone.ui.crop.CropScreen
import com.brilevio.simplephone.ui.detail.ContactDetailScreen
import com.brilevio.simplephone.ui.form.ContactFormScreen
import com.brilevio.simplephone.ui.list.ContactListScreen
import com.brilevio.simplephone.ui.navigation.detailRoute
import com.brilevio.simplephone.ui.navigation.editRoute
import kotlinx.coroutines.flow.MutableStateFlow

@Composable
fun SimpleContactsApp(
    repository: ContactRepository,
    showListBottomBar: Boolean = true,
    initialContact: ContactRef? = null,
    initialAddPhone: String? = null,
    initialAddName: String? = null,
    returnToMessagesOnBack: Boolean = false,
    onReturnToMessages: () -> Unit = {},
    onInitialRequestConsumed: () -> Unit = {},
) {
    val controller = rememberNavController()
    // Keyed on the three initial values, so a new request runs the navigation again, while
    // recomposing with the same values does not.
    androidx.compose.runtime.LaunchedEffect(
        initialContact,
        initialAddPhone,
        initialAddName,
    ) {
        // A contact wins: when initialContact is set, any add values are ignored.
        when {
            initialContact != null -> {
                controller.navigate(
                    initialContact.detailRoute(),
                ) {
                    // launchSingleTop stops a repeated request from stacking a second copy of the
                    // same destination.
                    launchSingleTop = true
                }
                onInitialRequestConsumed()
            }

            initialAddPhone != null || initialAddName != null -> {
                // The values are URI-encoded so that a name like "A&B" or a phone number with "+"
                // survives as a query argument. A missing value becomes an empty string, which
                // matches the route's default.
                val phone = Uri.encode(initialAddPhone.orEmpty())
                val name = Uri.encode(initialAddName.orEmpty())
                controller.navigate("add?phone=$phone&name=$name") {
                    launchSingleTop = true
                }
                onInitialRequestConsumed()
            }
        }
    }

    // "list" is the start destination, so a route opened by an initial request sits above the list
    // and popping it lands there.
    NavHost(
        navController = controller,
        startDestination = "list",
    ) {
        composable("list") {
            ContactListScreen(
                onAdd = {
                    controller.navigate(
                        "add",
                    )
                },
                onOpen = { controller.navigate(it.detailRoute()) },
                showBottomBar = showListBottomBar,
                title = "Contacts",
            )
        }
        // The list's plain "add" navigation matches this route because both query arguments have
        // empty defaults.
        composable(
            route = "add?phone={phone}&name={name}",
            arguments = listOf(
                navArgument("phone") {
                    type = NavType.StringType
                    defaultValue = ""
                },
                navArgument("name") {
                    type = NavType.StringType
                    defaultValue = ""
                },
            ),
        ) { entry ->
            ContactFormDestination(
                repository = repository,
                ref = null,
                controller = controller,
                initialPhone = entry.arguments?.getString("phone").orEmpty(),
                initialName = entry.arguments?.getString("name").orEmpty(),
                returnToMessagesOnBack = returnToMessagesOnBack,
                onReturnToMessages = onReturnToMessages,
            )
        }
        composable(
            "detail/app/{id}",
            arguments = listOf(
                navArgument("id") { type = NavType.LongType },
            ),
        ) { entry ->
            val id = entry.arguments?.getLong("id") ?: return@composable
            // System back is intercepted only when returning to messages. The handler pops this
            // entry first and then hands control to the caller.
            if (returnToMessagesOnBack) BackHandler { controller.popBackStack(); onReturnToMessages() }
            ContactDetailScreen(
                repository = repository,
                ref = ContactRef.App(id),
                onBack = { controller.popBackStack(); if (returnToMessagesOnBack) onReturnToMessages() },
                onEdit = { controller.navigate(it.editRoute()) },
            )
        }
        // The lookup key defaults to empty, so a phone contact can be opened by its numeric id
        // alone.
        composable(
            "detail/phone/{contactId}?lookupKey={lookupKey}",
            arguments = listOf(
                navArgument("contactId") { type = NavType.LongType },
                navArgument("lookupKey") {
                    type = NavType.StringType
                    defaultValue = ""
                },
            ),
        ) { entry ->
            val contactId = entry.arguments?.getLong("contactId") ?: return@composable
            val lookup = entry.arguments?.getString("lookupKey").orEmpty()
            if (returnToMessagesOnBack) BackHandler { controller.popBackStack(); onReturnToMessages() }
            ContactDetailScreen(
                repository = repository,
                ref = ContactRef.Phone(contactId, lookup),
                onBack = { controller.popBackStack(); if (returnToMessagesOnBack) onReturnToMessages() },
                onEdit = { controller.navigate(it.editRoute()) },
            )
        }
        composable(
            "edit/app/{id}",
            arguments = listOf(
                navArgument("id") { type = NavType.LongType },
            ),
        ) { entry ->
            val id = entry.arguments?.getLong("id") ?: return@composable
            // Edit forms never return to messages, because returnToMessagesOnBack keeps its false
            // default here.
            ContactFormDestination(repository, ContactRef.App(id), controller)
        }
        composable(
            "edit/phone/{contactId}?lookupKey={lookupKey}",
            arguments = listOf(
                navArgument("contactId") { type = NavType.LongType },
                navArgument("lookupKey") {
                    type = NavType.StringType
                    defaultValue = ""
                },
            ),
        ) { entry ->
            val contactId = entry.arguments?.getLong("contactId") ?: return@composable
            val lookup = entry.arguments?.getString("lookupKey").orEmpty()
            ContactFormDestination(
                repository,
                ContactRef.Phone(contactId, lookup),
                controller,
            )
        }
        composable("crop") {
            // The source image and the cropped result travel through the previous entry's saved state.
            val parent = remember(controller) {
                // Remembered against the controller, so the form entry captured on first
                // composition stays the target while the crop screen is shown.
                controller.previousBackStackEntry
            }
            val source = remember(parent) {
                // The form stored the picked image as a string. A missing key gives a null source.
                parent?.savedStateHandle?.get<String>("crop_source")?.let { Uri.parse(it) }
            }
            // On confirm, the cropped file's absolute path is written to the form entry's
            // "crop_result" before popping, so the form reads it when it becomes current again.
            CropScreen(
                sourceUri = source,
                onCancel = { controller.popBackStack() },
                onConfirm = { file ->
                    parent?.savedStateHandle?.set("crop_result", file.absolutePath)
                    controller.popBackStack()
                },
            )
        }
    }
}

@Composable
private fun ContactFormDestination(
    repository: ContactRepository,
    ref: ContactRef?,
    controller: NavHostController,
    initialPhone: String = "",
    initialName: String = "",
    returnToMessagesOnBack: Boolean = false,
    onReturnToMessages: () -> Unit = {},
) {
    val entry = controller.currentBackStackEntry
    // Only a new contact (ref is null) leaves to messages after back or save. Editing an existing
    // contact just pops.
    val returnAfterDone = ref == null && returnToMessagesOnBack
    val goBack = {
        controller.popBackStack()
        if (returnAfterDone) onReturnToMessages()
    }
    // Keyed on the entry's handle. Without a current entry, a fresh flow holding null is
    // collected, so cropResult stays null and the form still composes.
    val cropResultState = remember(entry?.savedStateHandle) {
        entry?.savedStateHandle?.getStateFlow<String?>(
            "crop_result",
            null,
        ) ?: MutableStateFlow<String?>(null)
    }
    // Collection pauses while the lifecycle is below started, and picks up the path the crop
    // screen wrote to "crop_result".
    val cropResult by cropResultState.collectAsStateWithLifecycle()
    // onCropResultConsumed resets "crop_result" to null so a cropped image is applied once.
    // onOpenCrop stores the source URI before navigating, so the crop screen can read it from its
    // previous entry.
    ContactFormScreen(
        repository = repository,
        ref = ref,
        cropResultPath = cropResult,
        onCropResultConsumed = { entry?.savedStateHandle?.set("crop_result", null) },
        onBack = goBack,
        onSaved = goBack,
        onOpenCrop = {
            entry?.savedStateHandle?.set("crop_source", it.toString())
            controller.navigate("crop")
        },
        initialPhone = initialPhone,
        initialName = initialName,
    )
}
