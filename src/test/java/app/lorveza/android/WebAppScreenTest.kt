/*
 * Runs MainActivity with one saved server, so it opens the web app screen, and tests the WebView
 * through Robolectric's shadows. It covers the loaded URL, cookies and settings, the "app"
 * interface, link handling, downloads, the system pickers, the connection error banner and the
 * server switcher sheet. Setup adds the server, which uses the only "ok" status, then finds the
 * WebView. Teardown destroys the activity, clears the servers and stops the status server.
 */
package app.lorveza.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.semantics.SemanticsActions
import app.lorveza.android.ui.screen.JSInterfaceHandler
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebAppScreenTest {
    /**
     * One status, used by the add in setUp.
     */
    private val statusServer = statusServer("ok")
    private val server = statusServer.url("/").toString()
    private val controller = startMainActivity()
    private val activity = controller.get()
    private lateinit var webView: WebView

    @Before
    fun setUp() {
        runBlocking { ServersList.instance.addServer(server) }
        idle()
        webView = activity.window.decorView.findWebView()!!
    }

    @After
    fun tearDown() {
        controller.finish()
        statusServer.shutdown()
    }

    /**
     * Each call takes the next started activity off the queue, or gives null when none was
     * started.
     */
    private fun startedIntent() = shadowOf(activity).nextStartedActivity

    private fun pickerIntent(): Intent {
        // Waits, for at most five seconds, until a started-for-result intent is queued, then takes
        // it off the queue.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    private fun reloadButton() = composeNodes().singleOrNull { it.text() == "Reload" }

    /**
     * The sheet counts as shown when any node carries a Dismiss action.
     */
    private fun sheetIsShown() = composeNodes().any { SemanticsActions.Dismiss in it.config }

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "error $code"
    }

    /**
     * Feeds the client a main frame error with the given code for the server's address, then
     * reports whether the Reload banner appears.
     */
    private fun showsBanner(code: Int): Boolean {
        shadowOf(webView).webViewClient.onReceivedError(webView, mainFrameRequest(server), error(code))
        idle()
        return reloadButton() != null
    }

    @Test
    fun loadsSelectedServerWithCookiesAndSettings() {
        assertEquals(server, shadowOf(webView).lastLoadedUrl)
        // Both cookies are set on the server's address.
        val cookies = CookieManager.getInstance().getCookie(server)
        assertTrue(cookies, cookies.contains("device_os=android") && cookies.contains("show_server_switcher=true"))
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled && webView.settings.databaseEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("app") is JSInterfaceHandler)
    }

    @Test
    fun linksOfSavedServersStayInsideOthersOpenOutside() {
        val client = shadowOf(webView).webViewClient
        // A link under the saved server stays in the WebView. The same host on the next port is
        // another address, so the client returns true and hands the link to an outside activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, mainFrameRequest("${server}page")))
        val otherPort = "http://${statusServer.hostName}:${statusServer.port + 1}/page"
        assertTrue(client.shouldOverrideUrlLoading(webView, mainFrameRequest(otherPort)))
        assertEquals(Uri.parse(otherPort), startedIntent().data)
    }

    @Test
    fun downloadsFromSelectedServerCarryItsToken() {
        // Downloads from the selected server get the token cookie's value appended as a token
        // query parameter, after any query already there: "file.pdf?a=1" becomes
        // "file.pdf?a=1&token=" followed by the value.
        CookieManager.getInstance().setCookie(server, "token=secret")
        val listener = shadowOf(webView).downloadListener

        listener.onDownloadStart("${server}file.pdf?a=1", "", "", "application/pdf", 1)
        assertEquals("${server}file.pdf?a=1&token=secret", startedIntent().dataString)
        // A download from another host opens unchanged with ACTION_VIEW.
        listener.onDownloadStart("http://other.example/file.pdf", "", "", "application/pdf", 1)
        startedIntent().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("http://other.example/file.pdf", it.dataString)
        }

        // With no selected server, even the server's own download starts nothing.
        ServersList.instance.selectedServer = null
        listener.onDownloadStart("${server}file.pdf", "", "", "application/pdf", 1)
        assertNull(startedIntent())
    }

    @Test
    fun dataDownloadIsSavedToThePickedDocument() {
        val listener = shadowOf(webView).downloadListener
        val document = File.createTempFile("screenshot", ".png")

        // A data URI download asks for a document with ACTION_CREATE_DOCUMENT, its MIME type and a
        // "Screenshot_" title made of digits and ".png". The picked file then gets the decoded
        // bytes 1, 2, 3.
        listener.onDownloadStart("data:image/png;base64,AQID", "", "", "image/png", 3)
        val picker = pickerIntent()
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("image/png", picker.type)
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("Screenshot_\\d+\\.png")))
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(document)))
        waitFor { document.length() == 3L }
        assertArrayEquals(byteArrayOf(1, 2, 3), document.readBytes())

        // The file is emptied first, so a cancelled picker can be seen to write nothing.
        document.writeBytes(ByteArray(0))
        listener.onDownloadStart("data:image/png;base64,BAUG", "", "", "image/png", 3)
        shadowOf(activity).receiveResult(pickerIntent(), Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(0L, document.length())
    }

    @Test
    fun connectionErrorsShowBannerOthersDoNot() {
        // Only the connection error shows the banner, and the unknown error does not.
        assertFalse(showsBanner(WebViewClient.ERROR_UNKNOWN))
        assertTrue(showsBanner(WebViewClient.ERROR_CONNECT))

        reloadButton()!!.click()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // The banner's servers list, beside the hidden sheet's.
        assertEquals(2, composeNodes().count { it.text() == "Servers list" })
        // The banner's close button follows its Reload button.
        composeNodes().let { nodes -> nodes[nodes.indexOfFirst { it.text() == "Reload" } + 1] }.click()
        assertNull(reloadButton())
    }

    @Test
    fun pageOpensServerSwitcher() {
        assertFalse(sheetIsShown())
        (shadowOf(webView).getJavascriptInterface("app") as JSInterfaceHandler).showServerSwitcher()
        idle()
        assertTrue(sheetIsShown())
    }

    @Test
    fun fileInputGetsTheChosenFileOrNone() {
        val chosen = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { chosen.add(it) }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val chromeClient = shadowOf(webView).webChromeClient

        // The chooser returns true and starts the intent from createIntent for a result. An OK
        // result with data hands the page that one URI.
        assertTrue(chromeClient.onShowFileChooser(webView, callback, params))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        // A second chooser registers again, and a cancelled result hands the page null.
        chromeClient.onShowFileChooser(webView, callback, params)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null)

        assertEquals(listOf(Uri.parse("content://files/1")), chosen[0]!!.toList())
        assertNull(chosen[1])
    }
}
