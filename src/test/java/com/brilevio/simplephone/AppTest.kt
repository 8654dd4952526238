package com.brilevio.simplephone

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brilevio.simplephone.data.local.AppDatabase
import com.brilevio.simplephone.stubs.StubProviders
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app as MainActivity starts it, on the provider stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val app: SimplePhoneApplication get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startHost() {
        // The database singleton and the view-model factory (which holds the first test's
        // Application) outlive a test in Robolectric's shared class loader.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        TestHooks.pickedPhotoUri = null
        StubProviders.register()
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** Answers the activity's pending permission request as the user: granted, or with [granted] false refused. */
    fun ActivityScenario<MainActivity>.answerPermissionRequest(granted: Boolean = true) = onActivity { activity ->
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (granted) grant(*names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result })
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
    }

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
}
