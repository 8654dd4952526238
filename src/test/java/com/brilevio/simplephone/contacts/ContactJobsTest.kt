/*
 * Drives the Contacts tab end to end through MainActivity on a fixed 411x891 dp screen. Each test
 * seeds data through the repository, the DAO or the content resolver, then checks both the
 * composed UI and what was stored. Loads, saves and snackbars arrive asynchronously, so most steps
 * go through waitFor, which steps the compose clock until a matching node exists. Permission
 * prompts, document pickers, the camera and the gallery are answered by hand with Robolectric
 * shadows or TestHooks.pickedPhotoUri, so each test decides what the activity gets back.
 */
package com.brilevio.simplephone.contacts

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_CONTACTS
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.MediaStore
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.brilevio.simplephone.AppTest
import com.brilevio.simplephone.MainActivity
import com.brilevio.simplephone.TestHooks
import com.brilevio.simplephone.data.local.AppContactEntity
import com.brilevio.simplephone.data.local.AppDatabase
import com.brilevio.simplephone.domain.ContactDraft
import com.brilevio.simplephone.domain.ContactRef
import com.brilevio.simplephone.domain.PhotoChange
import com.brilevio.simplephone.domain.PhotoSource
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** C1-C7: the Contacts tab driven from MainActivity, on the contacts-provider stand-in. */
@Config(qualifiers = "w411dp-h891dp")
class ContactJobsTest : AppTest() {
    private val repo get() = app.repository
    private val dao get() = AppDatabase.get(app).appContactDao()

    /**
     * Runs the suspending save to the end before the activity starts, so the first list load
     * already sees the contact. c6 uses the returned value as the id of a ContactRef.App.
     */
    private fun addApp(name: String, phone: String = "", email: String = "", notes: String = "", photo: PhotoChange = PhotoChange.Keep) =
        runBlocking { repo.saveAppContact(null, ContactDraft(name, phone, email, notes), photo) }

    /**
     * Returns the id of the new phone contact; c4 compares it with the contactId that survives an
     * edit.
     */
    private fun addPhone(name: String, phone: String) = runBlocking { repo.createPhoneForTest(ContactDraft(name, phone)) }

    /**
     * A single node has to hold both texts. This tells a row and its store label apart from a
     * filter chip with the same label.
     */
    private fun row(name: String, store: String) = hasText(name) and hasText(store)

    // Frame by frame, so a snackbar is seen before its own timeout hides it.
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        // Stepping a frame before each check keeps time moving even when autoAdvance is off, as c7
        // sets it.
        compose.mainClock.advanceTimeByFrame()
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Unlike waitFor it does not step the clock, so it relies on auto-advance; every caller runs
     * with auto-advance on.
     */
    private fun waitGone(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }

    /**
     * Waits first because the node may appear only after a navigation or a recomposition, and
     * onNodeWithTag fails at once on a missing node.
     */
    private fun click(tag: String) {
        waitFor(hasTestTag(tag))
        compose.onNodeWithTag(tag).performClick()
    }

    /**
     * Returns only once the detail screen's name node is composed, so callers can use detail
     * controls right away.
     */
    private fun open(name: String) {
        waitFor(hasText(name))
        compose.onNodeWithText(name).performClick()
        waitFor(hasTestTag("detail_name"))
    }

    /**
     * Writes an all-black RGB JPEG of the given size with ImageIO. Every call overwrites the same
     * picked.jpg.
     */
    private fun jpeg(width: Int, height: Int) = File(app.cacheDir, "picked.jpg").also {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }

    // Answers the document picker that the last menu action opened.
    private fun answerPicker(scenario: ActivityScenario<MainActivity>, uri: Uri) = scenario.onActivity {
        // Takes the activity-for-result most recently started, which is the picker, and answers it
        // with RESULT_OK and the chosen Uri as data.
        val started = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun menu(item: String) {
        // The overflow menu is found by its content description; its item is waited for because
        // the dropdown composes after the click.
        compose.onNodeWithContentDescription("More options").performClick()
        waitFor(hasText(item))
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun c1ListMergesStoresFiltersSearchesStarsAndKeepsTheViewMode() {
        // READ_CONTACTS is granted before launch so that the contact in each store shows from the
        // first load.
        grant(READ_CONTACTS)
        addApp("Ann App", "555 0100")
        addPhone("Bob Phone", "555 0101")
        val scenario = launch()
        waitFor(row("Bob Phone", "Phone"))
        waitFor(row("Ann App", "App"))

        click("chip_APP")
        waitGone(hasText("Bob Phone"))
        click("chip_PHONE")
        waitGone(hasText("Ann App"))
        waitFor(hasText("Bob Phone"))
        click("chip_ALL")
        // 0101 appears only in Bob's number, so searching by phone digits hides Ann.
        compose.onNodeWithTag("contact_search").performTextInput("0101")
        waitGone(hasText("Ann App"))
        compose.onNodeWithTag("contact_search").performTextClearance()

        // Picks the star inside Ann's row. Its description switching to "Remove from favorites"
        // confirms the toggle.
        compose.onNode(hasContentDescription("Add to favorites") and hasAnyAncestor(hasText("Ann App"))).performClick()
        waitFor(hasContentDescription("Remove from favorites"))
        click("tab_FAVORITES")
        waitGone(hasText("Bob Phone"))
        compose.onNodeWithText("Ann App").assertExists()
        click("tab_CONTACTS")

        compose.onNodeWithContentDescription("Show photos").performClick()
        waitFor(hasTestTag("contact_grid"))
        // Closing and relaunching builds a new activity, so finding the grid again shows the
        // chosen view mode outlives the activity instance.
        scenario.close()
        launch()
        waitFor(hasTestTag("contact_grid"))
        waitFor(hasText("Bob Phone"))
    }

    @Test
    fun c1WithoutPermissionPhoneContactsHideAndTheIndexScrolls() {
        // No permission is granted in this test, so this phone contact has to stay hidden until
        // the prompt is answered.
        addPhone("Bob Phone", "555 0101")
        // 26 App contacts, A to Z, fill more than a screen, so W Person starts out of view.
        runBlocking { ('A'..'Z').forEach { dao.insert(AppContactEntity(name = "$it Person")) } }
        val scenario = launch()
        waitFor(hasText("A Person"))
        compose.onNodeWithText("W Person").assertDoesNotExist()
        // 22.5/26 of the index height is the middle of band 22 (counting A as 0) of 26 equal
        // bands, which is W, provided the letters are spread evenly.
        compose.onNodeWithTag("alphabet_index").performTouchInput {
            down(Offset(center.x, height * 22.5f / 26))
            up()
        }
        waitFor(hasText("W Person"))

        compose.onNodeWithText("Bob Phone").assertDoesNotExist()
        // Allow access requests the permission, and answerPermissionRequest grants it as the user
        // would.
        compose.onNodeWithText("Allow access").performClick()
        scenario.answerPermissionRequest()
        // The list is still scrolled to W, so searching for Bob brings his row into composition.
        compose.onNodeWithTag("contact_search").performTextInput("Bob")
        waitFor(row("Bob Phone", "Phone"))
        compose.onNodeWithText("Allow access").assertDoesNotExist()
    }

    @Test
    fun c2AddValidatesThenSavesToTheAppAndToThePhone() {
        grant(READ_CONTACTS, WRITE_CONTACTS)
        launch()
        compose.onNodeWithContentDescription("Add").performClick()
        compose.onNodeWithTag("form_phone").performTextInput("12ab")
        compose.onNodeWithTag("form_email").performTextInput("ann@")
        // Saving with no name, letters in the number and an incomplete email shows all three field
        // errors at once and stores nothing.
        click("form_save")
        compose.onNodeWithText("Name is required").assertExists()
        compose.onNodeWithText("Phone may only contain digits, +, spaces, ( and )").assertExists()
        compose.onNodeWithText("Enter a valid email address").assertExists()
        assertEquals(0, runBlocking { dao.getAll() }.size)

        compose.onNodeWithTag("form_name").performTextInput("Ann Lee")
        compose.onNodeWithTag("form_phone").performTextClearance()
        compose.onNodeWithTag("form_phone").performTextInput("+44 20 7946 0000")
        // The added field is tagged form_phone_1; the first field stays the primary phone.
        click("form_add_phone")
        compose.onNodeWithTag("form_phone_1").performTextInput("020 7946 0001")
        compose.onNodeWithTag("form_email").performTextClearance()
        compose.onNodeWithTag("form_email").performTextInput("ann@example.com")
        compose.onNodeWithTag("form_notes").performTextInput("Met at the fair")
        click("form_save")
        waitFor(row("Ann Lee", "App"))
        // The second number goes to the phones column and the photo file is null. The id is 1
        // because this is the first row inserted.
        assertEquals(
            AppContactEntity(1, "Ann Lee", "+44 20 7946 0000", "ann@example.com", "Met at the fair", null, "020 7946 0001"),
            runBlocking { dao.getAll() }.single(),
        )

        compose.onNodeWithContentDescription("Add").performClick()
        // destination_phone makes the form save to the device contacts provider, not the app
        // database; phoneSummaries then lists just that contact.
        click("destination_phone")
        compose.onNodeWithTag("form_name").performTextInput("Ben Lee")
        compose.onNodeWithTag("form_phone").performTextInput("555 0199")
        click("form_save")
        waitFor(row("Ben Lee", "Phone"))
        assertEquals("555 0199", runBlocking { repo.phoneSummaries() }.single().phone)
    }

    @Test
    fun c3DetailShowsTheContactCallsMessagesBadgesStarsAndIsRecent() {
        grant(READ_CONTACTS)
        // Installs a package with an icon and then a raw contact whose account type is that
        // package and whose account name is the number. The detail screen is expected to show a
        // badge tagged with the package name.
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = "com.whatsapp"
                applicationInfo = ApplicationInfo().apply { packageName = "com.whatsapp" }
            },
        )
        shadowOf(app.packageManager).setApplicationIcon("com.whatsapp", ColorDrawable(Color.GREEN))
        // A phone contact whose raw contact belongs to a WhatsApp account for its number.
        val number = "+44 20 7946 0000"
        val raw = ContentUris.parseId(
            app.contentResolver.insert(RawContacts.CONTENT_URI, ContentValues().apply {
                put(RawContacts.ACCOUNT_TYPE, "com.whatsapp")
                put(RawContacts.ACCOUNT_NAME, number)
            })!!,
        )
        // Writes name, phone, email and note rows directly, with DATA1 holding each value, under
        // the same raw contact.
        listOf(
            CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE to "Ann Lee",
            CommonDataKinds.Phone.CONTENT_ITEM_TYPE to number,
            CommonDataKinds.Email.CONTENT_ITEM_TYPE to "ann@example.com",
            CommonDataKinds.Note.CONTENT_ITEM_TYPE to "Met at the fair",
        ).forEach { (type, value) ->
            app.contentResolver.insert(Data.CONTENT_URI, ContentValues().apply {
                put(Data.RAW_CONTACT_ID, raw)
                put(Data.MIMETYPE, type)
                put(Data.DATA1, value)
            })
        }
        launch()
        open("Ann Lee")
        // The contact has no photo, so the detail shows the initials avatar.
        compose.onNodeWithContentDescription("Initials").assertExists()
        compose.onNodeWithTag("detail_phone").assertExists()
        compose.onNodeWithText("ann@example.com").assertExists()
        compose.onNodeWithText("Met at the fair").assertExists()
        waitFor(hasTestTag("messaging_com.whatsapp"))

        // ACTION_DIAL only opens the dialer with the number filled in, so the test checks the
        // intent's action, scheme and number.
        compose.onNodeWithContentDescription("Call").performClick()
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_DIAL, "tel", number), listOf(dial.action, dial.data?.scheme, dial.data?.schemeSpecificPart))
        compose.onNodeWithContentDescription("Message").performClick()
        val sms = shadowOf(app).nextStartedActivity
        // The SENDTO intent is addressed to this app's own package, not to any SMS app on the
        // device.
        assertEquals(listOf(Intent.ACTION_SENDTO, "sms", number, app.packageName), listOf(sms.action, sms.data?.scheme, sms.data?.schemeSpecificPart, sms.`package`))

        // Starring from the detail puts the contact under Favorites, and opening it at all puts it
        // under Recent.
        click("detail_favorite")
        waitFor(hasContentDescription("Remove from favorites"))
        compose.onNodeWithContentDescription("Back").performClick()
        click("tab_FAVORITES")
        waitFor(row("Ann Lee", "Phone"))
        click("tab_RECENT")
        waitFor(row("Ann Lee", "Phone"))
    }

    @Test
    fun c4EditChangesAnAppContactInPlaceRemovesItsPhotoAndWritesAPhoneContact() {
        grant(READ_CONTACTS, WRITE_CONTACTS)
        // Starts with a 64x64 photo so that removing it shows as photoFile turning null.
        addApp("Ann Lee", "555 0100", photo = PhotoChange.Replace(jpeg(64, 64)))
        // A phone contact whose second number is the primary one: the form shows it first.
        val bob = runBlocking { repo.createPhoneForTest(ContactDraft("Bob Phone", "555 1000", phones = listOf("555 2000"))) }
        // Finds the data row for 555 2000 and marks it primary directly in the provider, without
        // going through the app.
        val row = app.contentResolver.query(Data.CONTENT_URI, arrayOf(Data._ID), "${Data.DATA1} = ?", arrayOf("555 2000"), null)!!.use { it.moveToFirst(); it.getLong(0) }
        app.contentResolver.update(ContentUris.withAppendedId(Data.CONTENT_URI, row), ContentValues().apply { put(Data.IS_PRIMARY, 1) }, null, null)
        launch()
        open("Ann Lee")
        click("detail_edit")
        waitFor(hasTestTag("form_name"))
        compose.onNodeWithTag("form_name").performTextClearance()
        compose.onNodeWithTag("form_name").performTextInput("Ann Smith")
        click("form_photo")
        click("photo_remove")
        click("form_save")
        waitFor(hasText("Ann Smith") and hasTestTag("detail_name"))
        val stored = runBlocking { dao.getAll() }.single()
        assertEquals("Ann Smith" to null, stored.name to stored.photoFile)

        compose.onNodeWithContentDescription("Back").performClick()
        open("Bob Phone")
        click("detail_edit")
        // The form has to put the primary number in the first field, so this waits for form_phone
        // to hold 555 2000.
        waitFor(hasTestTag("form_phone") and hasText("555 2000"))
        compose.onNodeWithTag("form_phone").performTextClearance()
        compose.onNodeWithTag("form_phone").performTextInput("555 2222")
        // The gallery option takes its image from this hook, which AppTest clears before each
        // test, so no picker needs answering.
        TestHooks.pickedPhotoUri = Uri.fromFile(jpeg(100, 100))
        click("form_photo")
        click("photo_gallery")
        // Waits for the confirm button to be enabled, not just present, before pressing it.
        waitFor(hasTestTag("crop_confirm") and isEnabled())
        click("crop_confirm")
        click("form_save")
        // The edited number keeps its row and so stays the primary one; the photo is replaced.
        waitFor(hasTestTag("detail_phone") and hasText("555 2222"))
        // After the save the contact keeps its id, the edited number stays first because it kept
        // its primary row, and 555 1000 follows.
        val details = runBlocking { repo.getDetails(repo.phoneSummaries().single().ref) }!!
        assertEquals(bob to listOf("555 2222", "555 1000"), (details.ref as ContactRef.Phone).contactId to details.phones.map { it.number })
        val photo = app.contentResolver.openInputStream((details.photo as PhotoSource.ProviderUri).uri)!!.use { it.readBytes() }
        // FF D8 is the JPEG start-of-image marker, so the stored photo is a JPEG.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), photo.take(2))
    }

    @Test
    fun c5PhotoFromTheGalleryIsCroppedToA720SquareJpeg() {
        addApp("Ann Lee", "555 0100")
        // A 1000x800 landscape image has to be cut to a square and scaled, giving the 720x720
        // checked below.
        TestHooks.pickedPhotoUri = Uri.fromFile(jpeg(1000, 800))
        launch()
        open("Ann Lee")
        click("detail_edit")
        waitFor(hasTestTag("form_photo"))
        click("form_photo")
        click("photo_gallery")
        waitFor(hasTestTag("crop_confirm") and isEnabled())
        click("crop_confirm")
        waitFor(hasTestTag("form_save"))
        click("form_save")
        waitFor(hasTestTag("detail_name"))
        // App photos live under filesDir/contact_photos, and photoFile holds only the file name.
        val photo = File(app.filesDir, "contact_photos/" + runBlocking { dao.getAll() }.single().photoFile)
        val bytes = photo.readBytes()
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), bytes.take(2))
        // inJustDecodeBounds reads only the width and height, not the pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        assertEquals(720 to 720, bounds.outWidth to bounds.outHeight)
        waitFor(hasContentDescription("Contact photo"))
    }

    @Test
    fun c5PhotoFromTheCameraReachesTheCropWhenTheActivityIsRecreatedMeanwhile() {
        addApp("Ann Lee", "555 0100")
        // Declares a camera feature and an activity for ACTION_IMAGE_CAPTURE, so the photo menu
        // can offer taking a picture.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } },
        )
        val scenario = launch()
        open("Ann Lee")
        click("detail_edit")
        click("form_photo")
        click("photo_take")
        var request = 0
        // Keeps the capture's request code so its result can be sent to the recreated activity's
        // registry.
        scenario.onActivity { request = shadowOf(it).nextStartedActivityForResult.requestCode }
        // Taking a photo has to leave exactly one file under cacheDir/photos, or single() throws.
        // The test fills that file with an 800x800 JPEG, as the camera would.
        val captured = File(app.cacheDir, "photos").listFiles()!!.single()
        jpeg(800, 800).copyTo(captured, overwrite = true)
        // Recreating before the result arrives checks that the pending capture survives the change
        // and still leads to the crop screen.
        scenario.recreate()
        // Delivers RESULT_OK with an empty Intent, as a capture that wrote to the supplied file
        // does.
        scenario.onActivity { it.activityResultRegistry.dispatchResult(request, Activity.RESULT_OK, Intent()) }
        waitFor(hasTestTag("crop_confirm") and isEnabled())
        click("crop_confirm")
        click("form_save")
        waitFor(hasContentDescription("Contact photo"))
    }

    @Test
    fun c6DeleteConfirmsAndRemovesTheContactWithItsFavouriteAndRecent() {
        grant(READ_CONTACTS, WRITE_CONTACTS)
        val ann = addApp("Ann Lee", "555 0100")
        addPhone("Bob Phone", "555 0101")
        // Ann is made a favourite here, and both contacts become recents when opened. Deleting
        // therefore has to remove those rows as well.
        runBlocking { repo.setFavorite(ContactRef.App(ann), true) }
        launch()
        // Each delete goes through the confirmation dialog. The name vanishing shows the contact
        // is gone and the list is back.
        listOf("Ann Lee", "Bob Phone").forEach { name ->
            open(name)
            click("detail_delete")
            compose.onNodeWithTag("delete_dialog").assertExists()
            click("confirm_delete")
            waitGone(hasText(name))
        }
        click("tab_FAVORITES")
        compose.onNodeWithText("No contacts").assertExists()
        click("tab_RECENT")
        compose.onNodeWithText("No contacts").assertExists()
        runBlocking {
            // Joining app rows, phone summaries and recents into one list lets a single check show
            // all three are empty. The favourite is looked up by the ref's stableKey.
            assertEquals(emptyList<Any>(), dao.getAll() + repo.phoneSummaries() + dao.observeRecents().first())
            assertEquals(false, dao.isFavorite(ContactRef.App(ann).stableKey))
        }
    }

    @Test
    fun c7ImportSkipsDuplicatesReportsErrorsAndExportsAppAndAllContacts() {
        grant(READ_CONTACTS)
        addApp("Ann Lee", "555 1")
        // Carl goes to the phone store with a photo so that the all-contacts export has a photo to
        // write.
        runBlocking { repo.savePhoneContact(null, null, ContactDraft("Carl Phone", "555 3"), PhotoChange.Replace(jpeg(64, 64))) }
        val input = File(app.cacheDir, "two.vcf").apply {
            writeText("BEGIN:VCARD\r\nFN:Ann Lee\r\nTEL:555 1\r\nEND:VCARD\r\nBEGIN:VCARD\r\nFN:Bo Chen\r\nTEL:555 2\r\nEND:VCARD\r\n")
        }
        val scenario = launch()
        waitFor(hasText("Carl Phone"))
        // Stopped so the snackbars below are caught while still showing; from here on only waitFor
        // moves the clock.
        compose.mainClock.autoAdvance = false
        menu("Import vCard")
        answerPicker(scenario, Uri.fromFile(input))
        // Ann Lee with 555 1 already exists, so only Bo Chen of the two cards is imported.
        waitFor(hasText("Imported 1 contact"))
        waitFor(row("Bo Chen", "App"))

        menu("Import vCard")
        // The file does not exist, so the import fails, and the error is expected to name the
        // file.
        answerPicker(scenario, Uri.fromFile(File(app.cacheDir, "missing.vcf")))
        waitFor(hasText("missing.vcf", substring = true))

        val apps = File(app.cacheDir, "apps.vcf")
        menu("Export App contacts")
        answerPicker(scenario, Uri.fromFile(apps))
        // Two App contacts, Ann and Bo, are exported here, and three in all once Carl from the
        // phone store is added.
        waitFor(hasText("Exported 2 App contacts"))
        val all = File(app.cacheDir, "all.vcf")
        menu("Export all contacts")
        answerPicker(scenario, Uri.fromFile(all))
        waitFor(hasText("Exported 3 contacts"))
        // FN values are matched up to the CRLF the codec writes, then sorted, since export order
        // is not checked.
        assertEquals(listOf("Ann Lee", "Bo Chen"), Regex("FN:(.*)\r\n").findAll(apps.readText()).map { it.groupValues[1] }.toList().sorted())
        assertEquals(listOf("Ann Lee", "Bo Chen", "Carl Phone"), Regex("FN:(.*)\r\n").findAll(all.readText()).map { it.groupValues[1] }.toList().sorted())
        // Splits the export into cards, picks the one card holding Carl and requires a PHOTO
        // property in it.
        assertTrue("PHOTO" in all.readText().split("END:VCARD").single { "Carl Phone" in it })
    }
}
