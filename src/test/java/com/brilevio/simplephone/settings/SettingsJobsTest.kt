/*
 * Drives the Settings screen and the SMS composer end to end under Robolectric, with a local
 * ModelServer answering model downloads for each test. Helpers tap buttons, answer the role
 * requests and document pickers the app starts, and poll the Compose tree for text and snackbars.
 * `blocks` runs a fresh ScreeningService on one number and reports its verdict, so a test can pick
 * a screening mode in the UI and then check which numbers get rejected. The dictation test swaps
 * in a scripted microphone source, and `stopServer` resets it after every test.
 */
package com.brilevio.simplephone.settings

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.telecom.Call
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.brilevio.simplephone.AppTest
import com.brilevio.simplephone.MainActivity
import com.brilevio.simplephone.call.ScreeningService
import com.brilevio.simplephone.domain.ContactDraft
import com.brilevio.simplephone.domain.ContactRef
import com.brilevio.simplephone.domain.PhotoChange
import com.brilevio.simplephone.domain.ScreeningMode
import com.brilevio.simplephone.stubs.ModelServer
import com.brilevio.simplephone.voice.ModelStore
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowAudioRecord

class SettingsJobsTest : AppTest() {
    /**
     * A new server starts for each test instance, and the system property points ModelStore's
     * download address at its loopback URL.
     */
    private val server = ModelServer.start().also { System.setProperty(ModelStore.URL_PROPERTY, it.url) }

    @After
    fun stopServer() {
        server.stop()
        // Clears the scripted microphone source so that a later test does not read the tone source
        // set by the dictation test.
        ShadowAudioRecord.clearSource()
    }

    /**
     * Launches MainActivity through AppTest and opens Settings, returning the scenario that role
     * and picker helpers act on.
     */
    private fun openSettings() = launch().also { compose.onNodeWithText("Settings").performClick() }

    /**
     * Matches on substrings and only counts nodes, so a longer message containing `text` is enough
     * and nothing fails when it is absent.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitForText(text: String) = compose.waitUntil(10_000) { shows(text) }

    /** Waits for the snackbar with [text], then lets it time out so that the next one shows. */
    private fun waitForSnackbar(text: String) {
        waitForText(text)
        // Moves the test clock past the snackbar's display time, so it can dismiss itself.
        compose.mainClock.advanceTimeBy(5_000)
        compose.waitUntil(5_000) { !shows(text) }
        // One more second of clock time passes, so the next queued snackbar can come up before the
        // caller looks for it.
        compose.mainClock.advanceTimeBy(1_000)
    }

    /** Taps [button], checks that it asked the system for [role], grants it and returns to the app. */
    private fun askForRole(scenario: ActivityScenario<MainActivity>, button: String, role: String, shown: String) {
        compose.onNodeWithText(button).performClick()
        scenario.onActivity { activity ->
            assertEquals(role, shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
            // Grants the role on the shadow RoleManager, as if the user accepted the system
            // dialog.
            shadowOf(activity.getSystemService(RoleManager::class.java)).addHeldRole(role)
        }
        // Dropping to STARTED and back to RESUMED pauses and resumes the activity, like returning
        // from the system dialog, so the screen can pick up the new role.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitForText(shown)
        compose.onNodeWithText(button).assertDoesNotExist()
    }

    /** Whether the screening service rejects an incoming call from [number]. */
    private fun blocks(number: String): Boolean {
        val service = Robolectric.setupService(ScreeningService::class.java)
        service.onScreenCall(
            CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", number, null))
                .setCallDirection(Call.Details.DIRECTION_INCOMING).build(),
        )
        val until = System.currentTimeMillis() + 5_000
        // The service may answer asynchronously, so this polls every 20 ms for up to 5 s; with no
        // answer, the `get` below throws.
        while (!shadowOf(service).lastRespondToCallInput.isPresent && System.currentTimeMillis() < until) Thread.sleep(20)
        val response = shadowOf(service).lastRespondToCallInput.get().callResponse
        // Disallowing and rejecting must agree, so the single returned flag stands for both.
        assertEquals(response.disallowCall, response.rejectCall)
        return response.disallowCall
    }

    /** Answers the document picker that the last tap opened with [file]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, action: String, file: File) = scenario.onActivity { activity ->
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        // Returns RESULT_OK with a file: URI for `file`, as if the user had chosen it in the
        // picker.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun t1RolesAndScreeningModesDecideIncomingCalls() {
        runBlocking {
            // Ann is a contact but not a favorite, Bob is both, 5559999 is unknown and 911 is an
            // emergency number.
            app.repository.saveAppContact(null, ContactDraft(name = "Ann", phone = "5550101"), PhotoChange.Keep)
            val bob = app.repository.saveAppContact(null, ContactDraft(name = "Bob", phone = "5550202"), PhotoChange.Keep)
            app.repository.setFavorite(ContactRef.App(bob), true)
        }
        val scenario = openSettings()
        // Both roles are requested first: the dialer role, then call screening.
        askForRole(scenario, "Set default", RoleManager.ROLE_DIALER, "This app is the default phone app")
        askForRole(scenario, "Allow call screening", RoleManager.ROLE_CALL_SCREENING, "This app screens incoming calls")
        val numbers = listOf("5550101", "5550202", "5559999", "911")
        // For each mode in enum order, the mode is chosen in the dialog, and once its label shows
        // on the screen every number is screened.
        val blocked = ScreeningMode.entries.associate { mode ->
            compose.onNodeWithText("Screening mode").performScrollTo().performClick()
            // Touch input does not reach a dialog window under Robolectric.
            compose.onNode(hasText(mode.label) and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText("Close").performSemanticsAction(SemanticsActions.OnClick)
            waitForText(mode.label)
            mode to numbers.filter(::blocks)
        }
        // OFF blocks nothing, CONTACTS blocks only the unknown number, FAVORITES also blocks Ann,
        // and neither Bob nor 911 is ever blocked.
        assertEquals(
            mapOf(
                ScreeningMode.OFF to emptyList(),
                ScreeningMode.CONTACTS to listOf("5559999"),
                ScreeningMode.FAVORITES to listOf("5550101", "5559999"),
            ),
            blocked,
        )
    }

    @Test
    fun t2DefaultSmsAndModelsDownloadFailReadyAndDelete() {
        val scenario = openSettings()
        askForRole(scenario, "Set as default", RoleManager.ROLE_SMS, "This app is the default SMS app")
        // The server answers 404 for this token file, so the first model's download fails partway.
        server.missing += "tiny.en-tokens.txt"
        compose.onAllNodesWithText("Download")[0].performScrollTo().performClick()
        waitForSnackbar("Could not download Whisper tiny: HTTP 404 for tiny.en-tokens.txt")
        // A failed download must leave no files behind; `orEmpty` covers a models directory that
        // does not exist.
        assertEquals(emptyList<String>(), File(app.filesDir, "models").list().orEmpty().toList())
        server.missing.clear()
        compose.onAllNodesWithText("Download")[0].performScrollTo().performClick()
        waitForSnackbar("Whisper tiny is ready")
        assertTrue(ModelStore.isReady(app, ModelStore.whisper))
        compose.onNodeWithText("English, most accurate · Ready").assertExists()
        compose.onNodeWithText("Delete").performScrollTo().performClick()
        waitForSnackbar("Whisper tiny removed")
        assertFalse(ModelStore.isReady(app, ModelStore.whisper))
        // After the delete, two Download buttons show again.
        compose.onAllNodesWithText("Download").assertCountEquals(2)
    }

    @Test
    fun t3ImportsAndExportsAppContactsThroughThePickers() {
        val input = File(app.cacheDir, "in.vcf").apply {
            // A single vCard 3.0 entry with CRLF line endings.
            writeText("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nTEL:5550101\r\nEND:VCARD\r\n")
        }
        val output = File(app.cacheDir, "out.vcf")
        val scenario = openSettings()
        compose.onNodeWithText("Import contacts").performScrollTo().performClick()
        pick(scenario, Intent.ACTION_OPEN_DOCUMENT, input)
        waitForSnackbar("Imported 1 contacts")
        compose.onNodeWithText("Export contacts").performScrollTo().performClick()
        pick(scenario, Intent.ACTION_CREATE_DOCUMENT, output)
        // Export shows a progress message and then a result, and each must clear before the next
        // is awaited.
        waitForSnackbar("Exporting App contacts")
        waitForSnackbar("Exported 1 App contacts")
        assertTrue(output.readText().contains("Ann Lee"))
    }

    @Test
    fun m7DictationNeedsAModelAndTheMicThenJoinsTheComposer() {
        grant(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS)
        // Opens the composer for 5550101 with "Hello" already in the text field.
        val scenario = launch(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5550101")).putExtra("sms_body", "Hello"))
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Dictate").fetchSemanticsNodes().isNotEmpty() }
        val mic = compose.onNodeWithContentDescription("Dictate")
        // Without the microphone the mic asks for it; refused, the model is checked first, then the microphone.
        mic.performClick()
        scenario.answerPermissionRequest(granted = false)
        waitForSnackbar("Download the offline model in Settings")
        // Downloads the Moonshine model directly, so the next tap gets past the model check to the
        // microphone check.
        ModelStore.download(app, ModelStore.moonshine)
        mic.performClick()
        scenario.answerPermissionRequest(granted = false)
        waitForSnackbar("Microphone permission is needed")
        // The microphone hears silence, or while tone > 0 a 440 Hz tone, at about the real pace.
        var tone = 0
        var played = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size) {
                    // Sample n of a 440 Hz sine at 16 kHz, with amplitude 12000 out of a 16-bit
                    // range.
                    buffer[offset + i] = if (tone-- > 0) (sin(2 * PI * 440 * played / 16_000) * 12_000).toInt().toShort() else 0
                    played++
                }
                // 16 samples per millisecond at 16 kHz, so a 1600-sample read takes about 100 ms.
                Thread.sleep(size / 16L)
                return size
            }
        })
        // Granted, it records at once.
        mic.performClick()
        scenario.answerPermissionRequest()
        compose.onNodeWithContentDescription("Stop dictation").performClick()
        // Stopping right away on silence gives no words.
        waitForSnackbar("Nothing heard")
        // 8000 samples at 16 kHz is half a second of tone.
        tone = 8_000
        played = 0
        mic.performClick()
        // Waits until over one second has been read, so the whole tone and some silence after it
        // are captured.
        compose.waitUntil(5_000) { played > 16_000 }
        compose.onNodeWithContentDescription("Stop dictation").performClick()
        // The recognized word joins the composer text after a space.
        compose.waitUntil(10_000) {
            // The match needs the whole field to be "Hello", a space and one lowercase word.
            compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes()
                .any { it.config.getOrNull(SemanticsProperties.EditableText)?.text?.matches(Regex("Hello [a-z]+")) == true }
        }
    }
}
