/*
 * Shared by the job tests: the stub price server (stubs/) on 127.0.0.1, the app's server setting
 * pointed at it, and MainActivity launched on demand, driven through the Compose test rule.
 */
package de.welnoro.preissuche

import android.app.Application
import android.hardware.Camera
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.welnoro.preissuche.stubs.PriceServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    val api = Api(app)
    lateinit var server: PriceServer
    var scenario: ActivityScenario<MainActivity>? = null

    @Before fun startServer() {
        server = PriceServer()
        api.server = server.address
    }

    @After fun stopServer() {
        scenario?.close()
        server.stop()
    }

    fun login(name: String = "anna", password: String = "geheim") = runBlocking { api.login(name, password) }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Logged in, MainScreen shown and settled (the server always offers an update). */
    fun launchMain() {
        login()
        launch()
        waitFor("Tippe hier zum Herunterladen")
    }

    fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Scrolls the list to the first node holding text; fails when none comes. */
    fun see(text: String) = compose.waitUntil(10_000) {
        runCatching {
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
        }.isSuccess
    }

    /** Types into SearchRow's field and presses the keyboard's search action. */
    fun search(text: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasSetTextAction())
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNode(hasSetTextAction()).performImeAction()
    }

    fun openedUri(): String? = shadowOf(app).nextStartedActivity?.dataString
}

/** Keeps the camera whose preview callback the app set, so a test can feed it frames. */
@Suppress("DEPRECATION")
@Implements(Camera::class)
class FrameCamera : ShadowCamera() {
    @Implementation
    override fun setPreviewCallback(cb: Camera.PreviewCallback?) {
        super.setPreviewCallback(cb)
        if (cb != null) last = this
    }

    companion object { var last: FrameCamera? = null }
}
