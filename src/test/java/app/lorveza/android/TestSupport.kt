package app.lorveza.android

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.lorveza.android.ui.MainActivity
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/*
 * The activity tests run MainActivity as Android does, on the main looper and its frames, and
 * read its Compose content through the semantics tree: Compose's own test clock recomposes
 * outside those frames and resumes coroutines on other threads, which the app never does.
 */

/** A served test server on this machine that answers each status request with the next status. */
fun statusServer(vararg statuses: String) = MockWebServer().apply {
    statuses.forEach { enqueue(MockResponse().setBody("""{"status":"$it"}""")) }
    start()
}

fun resetServers() = ServersList.instance.run {
    clearServers()
    selectedServer = null
}

/** MainActivity started and drawn; destroy it after the test, so its listeners go too. */
fun startMainActivity(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

/**
 * Destroys the activity and runs what that leaves queued: Compose's main dispatcher posts a task
 * only when none is pending, and Robolectric drops the queue between tests.
 */
fun ActivityController<MainActivity>.finish() {
    pause().stop().destroy()
    resetServers()
    idle()
}

/**
 * Runs the main looper, frames included, as the device does between two taps. Robolectric draws
 * no window, and drawing is where Compose lays its content out: that is done here instead.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun idle() = repeat(5) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    composeRoots().forEach { it.measureAndLayoutForTest() }
}

/** The Compose roots of every window shown: the activity's and each dialog's. */
fun composeRoots(): List<ViewRootForTest> {
    val windows = WindowManagerGlobal.getInstance()
    return windows.viewRootNames.flatMap { windows.getRootView(it).withDescendants().filterIsInstance<ViewRootForTest>() }
}

fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        idle()
    }
}

/** This view and its descendants, depth first. */
fun View.withDescendants(): List<View> = listOf(this) +
    ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).withDescendants() } }.orEmpty())

fun View.findWebView(): WebView? = withDescendants().filterIsInstance<WebView>().firstOrNull()

/** The merged semantics nodes of every Compose root shown. */
fun composeNodes() = composeRoots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

fun node(text: String) = composeNodes().single { it.text() == text }

/** The start screen's check button, its only button. */
fun checkButton() = composeNodes().single { it.config.getOrNull(SemanticsProperties.Role) == Role.Button }

fun field() = composeNodes().singleOrNull { SemanticsActions.SetText in it.config }

fun SemanticsNode.text(): String? = config.getOrNull(SemanticsProperties.EditableText)?.text
    ?: config.getOrNull(SemanticsProperties.Text)?.joinToString()

fun SemanticsNode.click() {
    config[SemanticsActions.OnClick].action!!()
    idle()
}

fun SemanticsNode.type(text: String) {
    config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    idle()
}

fun mainFrameRequest(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
