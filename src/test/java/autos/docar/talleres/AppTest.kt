package autos.docar.talleres

import org.robolectric.Shadows
import java.io.File
import android.content.Intent
import android.app.Activity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn
import stubs.host.StandIns

/**
 * What the tests share: the stand-ins, MainActivity started as a user starts it, and the
 * steps a user takes on the screens.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /** The screens' effects go on on the main thread, as on a device (see MainThreadEffects). */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(object : MainThreadEffects() {})

    val backend: BackendStandIn get() = StandIns.backend

    /**
     * ViewModelProvider keeps the first Application in a static factory: a device has one per
     * process, Robolectric one per test. Without this, view models of later tests would read the
     * first test's files (its stored session).
     */
    @Before
    fun forgetEarlierApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // FileProvider likewise keeps the first test's folders for its authority.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Closed after the test, so that no screen of it stays registered for the next one. */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    @After
    fun closeActivities() = scenarios.forEach { it.close() }

    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** The control with this tag is there and enabled (the action before it may still be running). */
    fun waitForEnabled(tag: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

    fun type(label: String, text: String) {
        compose.onNodeWithText(label).performScrollTo().performTextClearance()
        compose.onNodeWithText(label).performTextInput(text)
    }

    fun click(text: String, substring: Boolean = false) {
        // A button may still be disabled while the action before it finishes.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // Screens outside a scrolling column have nothing to scroll.
        runCatching { compose.onNodeWithText(text, substring).performScrollTo() }
        // Through the control's own click action: content that arrives in the meantime (a preview,
        // a reload) may move it between the scroll and a touch at its old place, and the touch is lost.
        compose.onNodeWithText(text, substring).performSemanticsAction(SemanticsActions.OnClick)
    }

    fun signIn(email: String = "taller@docar.test", password: String = "Docar2026segura") {
        waitFor("Servidor disponible")
        type("Correo electrónico", email)
        type("Contraseña", password)
        click("Ingresar")
    }

    /** The last code the stand-in mailed to this address, as the user reads it in the outbox. */
    fun mailedCode(email: String): String = synchronized(backend) { backend.auth.outbox.last { it.to == email }.code }

    @Before
    fun startStandIns() = StandIns.start()

    /** The user picks a file in the system's document picker. */
    fun pick(scenario: ActivityScenario<MainActivity>, name: String, content: ByteArray) = scenario.onActivity { activity ->
        val file = File(activity.cacheDir, "evidence-preview/$name").apply { parentFile!!.mkdirs(); writeBytes(content) }
        val shadow = Shadows.shadowOf(activity)
        shadow.receiveResult(
            shadow.nextStartedActivityForResult.intent,
            Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)),
        )
    }
}
