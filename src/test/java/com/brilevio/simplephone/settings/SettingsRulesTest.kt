/*
 * Checks two rules directly, without the UI. One is the blocking decision for every combination of
 * contact and favorite under each screening mode, with emergency calls never blocked. The other is
 * that a speech model counts as ready only when all of its files exist.
 */
package com.brilevio.simplephone.settings

import androidx.test.core.app.ApplicationProvider
import com.brilevio.simplephone.domain.ScreeningMode
import com.brilevio.simplephone.domain.shouldBlock
import com.brilevio.simplephone.voice.ModelStore
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    @Test
    fun shouldBlockFollowsTheModeAndNeverBlocksEmergencies() {
        // isContact, isFavorite -> blocked for OFF, CONTACTS, FAVORITES
        val table = mapOf(
            listOf(false, false) to listOf(false, true, true),
            listOf(true, false) to listOf(false, false, true),
            listOf(true, true) to listOf(false, false, false),
        )
        for ((caller, expected) in table) {
            // Each row lists blocked flags in the order OFF, CONTACTS, FAVORITES, and the caller
            // list serves as the failure message.
            assertEquals(caller.toString(), expected, ScreeningMode.entries.map { shouldBlock(it, caller[0], caller[1], false) })
            // The same callers with the emergency flag set are never blocked in any mode.
            assertEquals(listOf(false, false, false), ScreeningMode.entries.map { shouldBlock(it, caller[0], caller[1], true) })
        }
    }

    @Test
    fun aModelIsReadyOnlyWithAllItsFiles() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val model = ModelStore.moonshine
        val files = ModelStore.files(context, model)
        assertFalse(ModelStore.isReady(context, model))
        // All the model's files are assumed to sit in the first file's directory.
        files.first().parentFile!!.mkdirs()
        // Writing every file but the last must still leave the model not ready.
        files.dropLast(1).forEach { it.writeText("x") }
        assertFalse(ModelStore.isReady(context, model))
        files.last().writeText("x")
        assertTrue(ModelStore.isReady(context, model))
        // Readiness is per model: the Whisper model's files were never written.
        assertFalse(ModelStore.isReady(context, ModelStore.whisper))
        ModelStore.delete(context, model)
        assertFalse(ModelStore.isReady(context, model))
    }
}
