/*
 * Drives the server switcher sheet of MainActivity under Robolectric, against a local status
 * server that gives one answer per check. Setup saves two addresses of that server, finds the
 * WebView and has the page's "app" interface open the sheet. The tests select and delete servers
 * through the sheet's rows and confirmation dialog, and add a third server through the plus
 * dialog. Each time they check the saved list, the selection and what the WebView loads.
 */
package app.lorveza.android

import android.webkit.WebView
import androidx.activity.ComponentDialog
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import app.lorveza.android.ui.screen.JSInterfaceHandler
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServersListScreenTest {
    /**
     * Statuses go out one per check: the two adds in setUp take "ok" and "ok", the dialog's first
     * Add takes "down", and its second Add takes "ok".
     */
    private val statusServer = statusServer("ok", "ok", "down", "ok")
    private val first = statusServer.url("/").toString()
    /**
     * A second spelling of the same server's address, so the list holds two entries that both pass
     * the check.
     */
    private val second = "http://127.0.0.1:${statusServer.port}/"
    private val controller = startMainActivity()
    private val activity = controller.get()
    private lateinit var webView: WebView

    @Before
    fun setUp() {
        runBlocking {
            ServersList.instance.addServer(first)
            ServersList.instance.addServer(second)
        }
        idle()
        webView = activity.window.decorView.findWebView()!!
        (shadowOf(webView).getJavascriptInterface("app") as JSInterfaceHandler).showServerSwitcher()
        idle()
    }

    @After
    fun tearDown() {
        controller.finish()
        statusServer.shutdown()
    }

    private fun width(server: String) = node(server).boundsInRoot.width

    private fun clickables() = composeNodes().filter { SemanticsActions.OnClick in it.config }

    private fun delete(server: String, confirm: String) {
        // Each server's delete button follows its row's button.
        clickables().let { nodes -> nodes[nodes.indexOfFirst { it.text() == server } + 1] }.click()
        assertNotNull(node("Delete server $server?"))
        node(confirm).click()
    }

    @Test
    fun listSelectsAndDeletesServers() {
        // The check mark beside the selected server narrows its button.
        assertTrue(width(first) < width(second))
        node(second).click()
        assertEquals(second, ServersList.instance.selectedServer)
        assertEquals(second, shadowOf(webView).lastLoadedUrl)
        assertTrue(width(second) < width(first))

        delete(second, "Cancel")
        assertEquals(setOf(first, second), ServersList.instance.serversList.toSet())
        // Deleting the selected server moves the selection to the one left, and the WebView loads
        // that one.
        delete(second, "OK")
        assertEquals(listOf(first), ServersList.instance.serversList)
        assertEquals(first, shadowOf(webView).lastLoadedUrl)

        // With the last server gone there is no selection, and the start screen comes back.
        delete(first, "OK")
        assertNull(ServersList.instance.selectedServer)
        assertNotNull(node("Add a server to continue"))
    }

    @Test
    fun plusButtonOpensDialogThatChecksTheAddress() {
        val plusButton: SemanticsNode = clickables().last()
        plusButton.click()
        // The dialog's text field has focus as soon as the dialog opens, and "No" dismisses the
        // dialog.
        assertTrue(field()!!.config[SemanticsProperties.Focused])
        node("No").click()
        assertNull(field())

        plusButton.click()
        (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
        idle()
        assertNull(field())

        // This is a path under the first server's address. The server answers its next check with
        // "down", so Add shows a toast and the field keeps the typed text.
        val third = "${first}app/"
        plusButton.click()
        field()!!.type(third)
        node("Add").click()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Server is invalid", ShadowToast.getTextOfLatestToast())
        assertEquals(third, field()!!.text())

        // The retry gets "ok", so the address is saved as the third entry and the dialog closes.
        node("Add").click()
        waitFor { ServersList.instance.serversList.size == 3 }
        idle()
        assertNull(field())
    }
}
