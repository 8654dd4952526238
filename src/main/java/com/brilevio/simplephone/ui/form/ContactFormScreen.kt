/*
 * Drives the add/edit contact form: the screen renders a ContactFormViewModel's UI state and sends
 * every field edit, photo change, destination choice and save back to it. Photo input comes from
 * the camera or the gallery, and both sources are routed to the caller's crop flow through
 * onOpenCrop. The cropped file returns later as cropResultPath and is attached with
 * setPendingPhoto. Saving to the phone store needs the contacts write permission, so the Save
 * button and the Phone chip request it first. A local flag decides whether a grant should also
 * switch the destination to the phone. PhotoHeader and DestinationChooser are stateless apart from
 * the menu flag, and the main screen wires their callbacks to the ViewModel.
 */
package com.brilevio.simplephone.ui.form

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brilevio.simplephone.TestHooks
import com.brilevio.simplephone.data.ContactRepository
import com.brilevio.simplephone.domain.ContactRef
import com.brilevio.simplephone.domain.ContactStore
import com.brilevio.simplephone.ui.components.ContactAvatar
import com.brilevio.simplephone.ui.components.StoreLabel
import com.brilevio.simplephone.ui.permission.rememberContactsPermissionState
import java.io.File

/**
 * Add / edit contact screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactFormScreen(
    repository: ContactRepository,
    ref: ContactRef?,
    /** Path of a cropped photo to attach; reported back through [onCropResultConsumed]. */
    cropResultPath: String?,
    onCropResultConsumed: () -> Unit,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    onOpenCrop: (Uri) -> Unit,
    initialPhone: String = "",
    initialName: String = "",
) {
    // Edits key on the contact's stableKey, while every new contact shares "new". Two new-contact
    // entries with the same initial name and phone therefore reuse one ViewModel.
    val keySeed = ref?.stableKey ?: "new"
    // The ViewModel is keyed by the entry path (contact, initial name and phone), not by the
    // selected store, so a permission request does not reset unsaved input/photo state.
    val vm: ContactFormViewModel =
        viewModel(
            key = "form_${keySeed}_${initialName}_$initialPhone",
            factory = ContactFormViewModel.factory(
                repository, ref,
                initialPhone,
                initialName,
            ),
        )
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so ui
    // holds the last value while the screen is in the background.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // True only between a Phone chip tap that needed permission and the permission result. The
    // Save button's request leaves it false, so a grant from that path does not change the
    // destination.
    var savePermissionRequested by remember { mutableStateOf(false) }
    // The callback always clears the flag, so a later grant from the Save button cannot reuse a
    // stale chip request. Example: the chip is tapped, the flag is set and the user denies. The
    // flag resets, and the destination stays where it was.
    val permissionState = rememberContactsPermissionState { granted ->
        if (granted && savePermissionRequested) vm.setDestination(ContactStore.PHONE)
        savePermissionRequested = false
    }

    // System back discards the form the same way the toolbar's back arrow does, and only then
    // navigates away.
    BackHandler {
        vm.discard()
        onBack()
    }

    // Keyed on the path, so a given path is attached once per change. onCropResultConsumed runs
    // right after hand-off, which lets the caller clear the value and avoid reattaching it.
    LaunchedEffect(cropResultPath) {
        if (cropResultPath != null) {
            vm.setPendingPhoto(File(cropResultPath))
            onCropResultConsumed()
        }
    }
    // Capture target file persists across recompositions and activity recreation so we can clean
    // it up on failure/cancel.
    val photoFile = rememberSaveable { mutableStateOf<File?>(null) }
    // TakePicture writes into the file behind the launched Uri. A true result alone is not
    // trusted: the file must also exist and be non-empty before it goes to cropping. Otherwise the
    // placeholder file is deleted. photoFile is reset in both cases, so one capture never leaks
    // into the next.
    val takePictureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        val captured = photoFile.value
        if (success && captured != null && captured.exists() && captured.length() > 0L) {
            val uri = Uri.fromFile(captured)
            onOpenCrop(uri)
        } else {
            captured?.delete()
        }
        photoFile.value = null
    }
    // PickVisualMedia yields null when the user backs out of the picker, and that case does
    // nothing.
    val pickMediaLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            onOpenCrop(uri)
        }
    }

    // Camera only if OS has the feature AND a resolvable app to handle the intent — otherwise hide the item.
    val cameraAvailable = remember(context) {
        // Remembered per context, so the package manager is queried once rather than on every
        // recomposition. Both checks must pass. A device with a camera but no app answering
        // ACTION_IMAGE_CAPTURE still hides "Take photo".
        val pm = context.packageManager
        pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) &&
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(pm) != null
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (ui.isEdit) "Edit contact" else "Add contact") },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            vm.discard()
                            onBack()
                        },
                        modifier = Modifier.testTag("form_cancel"),
                    ) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Cancel") }
                },
                actions = {
                    TextButton(
                        onClick = {
                            val needsPermission = ui.targetStore == ContactStore.PHONE &&
                                !permissionState.writeGranted
                            if (needsPermission) {
                                // The save is blocked until write access exists. After a grant the
                                // flag is still false, so the destination is unchanged and the
                                // user taps Save again. The button is also disabled while
                                // ui.saving or ui.loading is true, which prevents double
                                // submission.
                                permissionState.request()
                            } else {
                                // onSaved is handed to the ViewModel, so navigation happens only
                                // when the ViewModel invokes it.
                                vm.save(onSaved)
                            }
                        },
                        enabled = !ui.saving && !ui.loading,
                        modifier = Modifier.testTag("form_save"),
                    ) {
                        Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(18.dp))
                        // The label switches to "Saving..." for exactly as long as the button is
                        // disabled by ui.saving.
                        Text(text = if (ui.saving) "Saving..." else "Save", modifier = Modifier.padding(start = 4.dp))
                    }
                },
            )
        },
    ) { padding ->
        if (ui.loading) {
            // While the contact loads, only a centered spinner is shown, so no field can be edited
            // against incomplete state.
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            // imePadding comes before verticalScroll, so the scroll area shrinks above the
            // keyboard and lower fields such as Notes can still be scrolled into view.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // ---- Photo: a tap opens a menu (camera/gallery [/remove]). ----
                PhotoHeader(
                    ui = ui,
                    canTakePhoto = cameraAvailable,
                    onTakePhoto = TakePhotoAction(context, takePictureLauncher, photoFile),
                    onChooseGallery = ChooseFromGalleryAction(onOpenCrop, pickMediaLauncher),
                    onRemovePhoto = RemovePhotoAction(vm),
                )

                Spacer(Modifier.height(16.dp))

                // An existing contact's store is shown read-only. Only new contacts get the
                // destination chooser.
                if (ui.isEdit) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            text = "Stored in",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        StoreLabel(ui.store)
                    }
                } else {
                    // Picking the app store never needs permission. Picking Phone switches
                    // immediately only when both read and write are granted, and otherwise starts
                    // a permission request.
                    DestinationChooser(
                        selected = ui.destination,
                        writeGranted = permissionState.writeGranted,
                        permanentlyDenied = permissionState.permanentlyDenied,
                        onSelectApp = { vm.setDestination(ContactStore.APP) },
                        onSelectPhone = {
                            if (permissionState.readGranted && permissionState.writeGranted) {
                                vm.setDestination(ContactStore.PHONE)
                            } else {
                                // The flag is set before request(), so the grant callback knows to
                                // switch the destination to PHONE.
                                savePermissionRequested = true
                                permissionState.request()
                            }
                        },
                        onOpenSettings = OpenSettingsAction(permissionState),
                    )
                }

                Spacer(Modifier.height(12.dp))

                // ---- Fields ----
                OutlinedTextField(
                    value = ui.name,
                    onValueChange = OnNameChangeAction(vm),
                    label = { Text("Name") },
                    isError = ui.nameError != null,
                    supportingText = ui.nameError?.let { { Text(it) } },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("form_name"),
                )
                Spacer(Modifier.height(4.dp))
                // The first row keeps the "form_phone" testTag and shows the phone error; remove
                // buttons appear only while there is more than one number.
                ui.phones.forEachIndexed { index, phoneValue ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each row edits its own index through onPhoneChange. Only row 0 carries
                        // ui.phoneError, whichever number it is about.
                        OutlinedTextField(
                            value = phoneValue,
                            onValueChange = { vm.onPhoneChange(index, it) },
                            label = { Text(if (index == 0) "Phone" else "Phone ${index + 1}") },
                            isError = ui.phoneError != null && index == 0,
                            supportingText = if (index == 0) ui.phoneError?.let { { Text(it) } } else null,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            singleLine = true,
                            modifier = Modifier
                                .weight(1f)
                                .testTag(if (index == 0) "form_phone" else "form_phone_$index"),
                        )
                        // The size check is made per row, so every row, including row 0, gets a
                        // remove button once a second number exists.
                        if (ui.phones.size > 1) {
                            IconButton(
                                onClick = { vm.removePhone(index) },
                                modifier = Modifier.testTag("form_remove_phone_$index"),
                            ) {
                                Icon(
                                    Icons.Outlined.Remove,
                                    contentDescription = "Remove phone ${index + 1}",
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                }
                // Appends a new number row. The new row's index becomes the suffix in its testTag
                // and remove tag.
                TextButton(
                    onClick = AddPhoneAction(vm),
                    modifier = Modifier.testTag("form_add_phone"),
                ) {
                    Icon(
                        Icons.Outlined.Add,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Text("Add another phone number", modifier = Modifier.padding(start = 4.dp))
                }
                OutlinedTextField(
                    value = ui.email,
                    onValueChange = OnEmailChangeAction(vm),
                    label = { Text("Email") },
                    isError = ui.emailError != null,
                    supportingText = ui.emailError?.let { { Text(it) } },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("form_email"),
                )
                Spacer(Modifier.height(4.dp))
                // The Notes field grows from 3 visible lines to at most 7, then scrolls
                // internally.
                OutlinedTextField(
                    value = ui.notes,
                    onValueChange = OnNotesChangeAction(vm),
                    label = { Text("Notes") },
                    maxLines = 7,
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth().testTag("form_notes"),
                )

                // Uses the same condition as the Save button's permission check, so this warning
                // is visible exactly when tapping Save would request permission instead of saving.
                if (ui.targetStore == ContactStore.PHONE && !permissionState.writeGranted) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Contacts permission is needed to save this contact on the phone.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // Shown only when the ViewModel reports a save failure. It sits at the bottom of
                // the scrollable column.
                ui.saveError?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        it,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.testTag("form_error"),
                    )
                }

                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Renders the avatar with a camera badge. A tap opens a menu whose items depend on camera
 * availability and on whether a photo is shown.
 */
@Composable
private fun PhotoHeader(
    ui: ContactFormUi,
    canTakePhoto: Boolean,
    onTakePhoto: () -> Unit,
    onChooseGallery: () -> Unit,
    onRemovePhoto: () -> Unit,
) {
    // The menu state is local to this header and resets whenever the header leaves composition.
    var menuOpen by remember { mutableStateOf(false) }
    Box {
        Box(
            modifier = Modifier
                .size(112.dp)
                .clickable { menuOpen = true }
                .testTag("form_photo"),
        ) {
            // A blank name falls back to "?", so the fallback avatar always has a character to
            // show.
            ContactAvatar(
                photo = ui.displayPhoto,
                name = ui.name.ifBlank { "?" },
                size = 112.dp,
                contentDescription = if (ui.displayPhoto != null) "Contact photo" else "No photo",
            )
            // A 32dp primary-colored circle pinned to the avatar's bottom-end corner, inside the
            // 112dp tap target.
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(32.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ) {
                // Two colors are used so the lens and the top bump contrast with the body
                // rectangle they overlap.
                val light = MaterialTheme.colorScheme.surfaceVariant
                val dark = MaterialTheme.colorScheme.onPrimary
                Box(contentAlignment = Alignment.Center) {
                    // A camera glyph drawn in fractions of the 16dp canvas: a body rectangle, a
                    // lens circle and a top bump. Example at w = h = 16: the body starts at (1.92,
                    // 4.48) and measures 12.16 by 8.8. The lens has radius 2.56 at (8, 8.8). The
                    // bump starts at (5.12, 1.6) and measures 5.76 by 4.32.
                    Canvas(modifier = Modifier.size(16.dp)) {
                        val w = size.width
                        val h = size.height
                        drawRect(color = dark, topLeft = Offset(w * 0.12f, h * 0.28f), size = Size(w * 0.76f, h * 0.55f))
                        // The lens is drawn after the body, so it paints over it. The draw order
                        // sets which shape shows on top.
                        drawCircle(color = light, radius = w * 0.16f, center = Offset(w * 0.5f, h * 0.55f))
                        drawRect(color = light, topLeft = Offset(w * 0.32f, h * 0.1f), size = Size(w * 0.36f, h * 0.27f))
                    }
                }
            }
        }
        // Every item closes the menu before calling its callback, so the menu is already dismissed
        // when the camera or picker opens.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // Omitted entirely rather than disabled when the camera check in ContactFormScreen
            // fails.
            if (canTakePhoto) {
                DropdownMenuItem(
                    text = { Text("Take photo") },
                    onClick = {
                        menuOpen = false
                        onTakePhoto()
                    },
                    modifier = Modifier.testTag("photo_take"),
                )
            }
            DropdownMenuItem(
                text = { Text("Choose from gallery") },
                onClick = {
                    menuOpen = false
                    onChooseGallery()
                },
                modifier = Modifier.testTag("photo_gallery"),
            )
            // Remove is offered only while some photo is displayed, pending or existing, so
            // removePhoto is never reachable with nothing to remove.
            if (ui.displayPhoto != null) {
                DropdownMenuItem(
                    text = { Text("Remove photo") },
                    onClick = {
                        menuOpen = false
                        onRemovePhoto()
                    },
                    modifier = Modifier.testTag("photo_remove"),
                )
            }
        }
    }
}

/**
 * Stateless. The selection and permission flags come from the caller, and taps are only reported
 * back.
 */
@Composable
private fun DestinationChooser(
    selected: ContactStore,
    writeGranted: Boolean,
    permanentlyDenied: Boolean,
    onSelectApp: () -> Unit,
    onSelectPhone: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Selecting the app store calls onSelectApp directly, with no permission involved.
            FilterChip(
                selected = selected == ContactStore.APP,
                onClick = onSelectApp,
                label = { Text("Simple Contacts") },
                modifier = Modifier.testTag("destination_app"),
            )
            FilterChip(
                selected = selected == ContactStore.PHONE,
                onClick = onSelectPhone,
                label = { Text("Phone") },
                modifier = Modifier.testTag("destination_phone"),
            )
        }
        // The caption follows the current selection only, not whether saving there is currently
        // possible.
        Text(
            if (selected == ContactStore.PHONE) "Saved to this phone's address book." else "Stored only in Simple Contacts.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // This block appears only when PHONE is selected but write access is missing. A permanent
        // denial routes the button to system settings instead of another request.
        if (selected == ContactStore.PHONE && !writeGranted) {
            Text(
                if (permanentlyDenied) {
                    "Contacts access is off. Turn it on in system settings to save here."
                } else {
                    "Contacts permission is needed to save on this phone."
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
            // "Allow access" reuses onSelectPhone, so it goes through the same flag-and-request
            // path as tapping the Phone chip.
            TextButton(onClick = if (permanentlyDenied) onOpenSettings else onSelectPhone) {
                Text(if (permanentlyDenied) "Open settings" else "Allow access")
            }
        }
    }
}

// The capture file is created and stored in captureFile before launching, because the result
// callback reads captureFile to check and clean up the capture.
internal fun takePhoto(
    context: Context,
    takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    captureFile: MutableState<File?>,
) {
    val file = PhotoFiles.newCaptureFile(context)
    captureFile.value = file
    try {
        takePictureLauncher.launch(PhotoFiles.fileProviderUri(context, file))
    } catch (_: ActivityNotFoundException) {
        captureFile.value = null
        file.delete()
        Toast.makeText(context, "No camera app found", Toast.LENGTH_SHORT).show()
    }
}

internal fun chooseFromGallery(
    onOpenCrop: (Uri) -> Unit,
    pickMediaLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
    // When TestHooks.pickedPhotoUri is set, that Uri goes straight to cropping and the system
    // picker is never launched.
    TestHooks.pickedPhotoUri?.let {
        onOpenCrop(it)
        return
    }
    // ImageOnly restricts the picker to still images, so videos cannot reach the crop step.
    pickMediaLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}
