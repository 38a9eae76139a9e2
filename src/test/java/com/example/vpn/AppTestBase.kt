package com.example.vpn

import android.content.Context
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.vpn.core.Prefs
import com.example.vpn.vpn.KuYunVpnService
import com.example.vpn.vpn.VpnState
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.ApiServer

/** Runs MainActivity under Robolectric against the stub API server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    protected val server = ApiServer().start(0)
    protected val baseUrl = "http://127.0.0.1:${server.address.port}"
    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    protected lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun resetVpn() { KuYunVpnService.state.value = VpnState() }
    @After fun stopServer() { server.stop(0) }

    protected fun launch(url: String = baseUrl) {
        Prefs(context).baseUrl = url
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Waits until [text] is shown, running the main looper's and Compose's clocks by hand: the
     * home screen's orb animates for ever, so Compose never reports idle on its own.
     */
    protected fun await(text: String, substring: Boolean = false) = waitFor("\"$text\" shown") { shown(text, substring) }

    protected fun awaitGone(text: String) = waitFor("\"$text\" gone") { !shown(text) }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            Snapshot.sendApplyNotifications()
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            compose.mainClock.advanceTimeBy(100)
        }
    }

    protected fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Taps the first node showing [text], even below the fold of the small default screen. */
    protected fun click(text: String) {
        compose.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick)
        frame()
    }

    /** Types into the n-th text field on screen. */
    protected fun type(index: Int, value: String) {
        compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(value)
        frame()
    }

    /**
     * Sends state writes on to Compose at once: the platform's own sender runs on
     * the main looper of the first test in this JVM, so later tests would never recompose.
     */
    protected fun frame() {
        Snapshot.sendApplyNotifications()
        ShadowLooper.idleMainLooper()
        compose.mainClock.advanceTimeBy(50)
    }

    protected fun login(username: String = "demo", password: String = "123456") {
        launch()
        type(0, username); type(1, password)
        click("登 录")
        await("新节点上线") // home's latest announcement: the full refresh after sign-in is done
    }
}
