/*
 * Stand-in for the device this app runs on: no emulator is available here, so this starts
 * MainActivity under Robolectric, with the provider stand-ins of stubs/ registered and the model
 * downloads pointed at the model server stand-in, and prints what its first screen shows (the Compose semantics tree as text). Run it with the README's start
 * command; it is not part of the test suite.
 */
package com.brilevio.simplephone

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.brilevio.simplephone.stubs.ModelServer
import com.brilevio.simplephone.stubs.StubProviders
import com.brilevio.simplephone.voice.ModelStore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StubProviders.register()
        val models = ModelServer.start()
        System.setProperty(ModelStore.URL_PROPERTY, models.url)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        }
        models.stop()
    }
}
