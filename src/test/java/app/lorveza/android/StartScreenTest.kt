/*
 * Runs MainActivity with no saved server and checks its start screen: the address field, the check
 * button and the powered-by link. A valid address is checked against its status endpoint, saved
 * trimmed, selected and shown in a WebView. An invalid address shows a toast, saves nothing and
 * leaves the field editable.
 */
package app.lorveza.android

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartScreenTest {
    private val controller = startMainActivity()
    private val activity = controller.get()

    @After
    fun tearDown() = controller.finish()

    private fun fieldIsEditable() = SemanticsProperties.Disabled !in field()!!.config

    @Test
    fun showsStartScreenWithNoServer() {
        assertNotNull(node("Add a server to continue"))
        assertTrue(fieldIsEditable())
        assertNotNull(checkButton())
        assertNotNull(node("Powered by vendor.example"))
    }

    @Test
    fun validServerIsSavedSelectedAndShown() {
        val server = statusServer("ok")
        val address = server.url("/").toString()

        // The spaces around the address show that it is saved trimmed.
        field()!!.type("  $address ")
        checkButton().click()
        waitFor { activity.window.decorView.findWebView() != null }

        // The check requested /v1/status on the typed server.
        assertEquals("/v1/status", server.takeRequest().path)
        assertEquals(listOf(address), ServersList.instance.serversList)
        assertEquals(address, ServersList.instance.selectedServer)
        server.shutdown()
    }

    @Test
    fun invalidServerShowsToastAndSavesNothing() {
        val server = statusServer("maintenance")

        field()!!.type(server.url("/").toString())
        checkButton().click()
        waitFor { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("Server is invalid", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), ServersList.instance.serversList)
        assertNull(ServersList.instance.selectedServer)
        // Runs what is still queued after the toast, so the field is read in its state after the
        // check.
        idle()
        assertTrue(fieldIsEditable())
        server.shutdown()
    }

    @Test
    fun poweredByLinkOpensInBrowser() {
        composeNodes().single { SemanticsActions.OnClick in it.config && it.parent?.text() == "Powered by vendor.example" }.click()

        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://vendor.example", intent.dataString)
    }
}
