/*
 * Shows a web app in a WebView under a modal bottom sheet whose content is the server list, and
 * sets cookies for the app URL before the page loads. A custom client keeps links to hosts from
 * the server list inside the WebView and sends all other links to an external viewer. Downloads go
 * the same way, except that links to the selected server's host get a token query parameter, and
 * `data:` URLs are decoded off the main thread and saved through the document writer. If the
 * current request fails with a connectivity-type error, a panel slides up with reload, dismiss and
 * server-list controls.
 */
package app.lorveza.android.ui.screen

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideIn
import androidx.compose.animation.slideOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.Text
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import app.lorveza.android.BuildConfig
import app.lorveza.android.R
import app.lorveza.android.ServersList
import app.lorveza.android.util.CustomWebChromeClient
import app.lorveza.android.util.documentWriter
import app.lorveza.android.util.findActivity
import app.lorveza.android.util.getCookie
import app.lorveza.android.util.parseData
import com.google.accompanist.web.AccompanistWebViewClient
import com.google.accompanist.web.WebView
import com.google.accompanist.web.rememberWebViewNavigator
import com.google.accompanist.web.rememberWebViewState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun WebAppScreen(appUrl: String) {
    val webViewState = rememberWebViewState(appUrl)
    val sheetState = rememberModalBottomSheetState(ModalBottomSheetValue.Hidden)
    val scope = rememberCoroutineScope()
    // The handler receives the same coroutine scope and sheet state used below; it is the only
    // code shown here that gets `sheetState`, so any opening of the sheet must come from it.
    val jsInterface = JSInterfaceHandler(scope, sheetState)
    val navigator = rememberWebViewNavigator()
    val context = LocalContext.current
    val writer = documentWriter()
    val cookieManager = CookieManager.getInstance()
    val serverList = ServersList.instance
    // These calls run on every recomposition and attach the flags to `appUrl`, so the page can
    // read them from its first request.
    cookieManager.setAcceptCookie(true)
    cookieManager.setCookie(appUrl, "device_os=android")
    cookieManager.setCookie(appUrl, "show_server_switcher=${BuildConfig.SHOW_SERVER_SWITCHER}")

    val webViewClient = object : AccompanistWebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: android.webkit.WebView?,
            request: WebResourceRequest?
        ): Boolean {
            val url = request?.url
            val trustedDomains: List<String> = serverList.serversList.mapNotNull {
                runCatching { Uri.parse(it) }.getOrNull()?.authority
            }
            // Returning false lets the WebView load the URL itself, which includes the null case.
            // Returning true after starting ACTION_VIEW hands the link to another app, and
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
            if (url == null || trustedDomains.contains(url.authority)) return false
            Intent(Intent.ACTION_VIEW).let {
                it.data = url
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(it)
            }
            return true
        }
    }
    // The sheet starts hidden, and its content is the same server list that the error panel shows
    // inline.
    ModalBottomSheetLayout(sheetContent = { ServersListScreen() }, sheetState = sheetState) {
        Column {
            // `weight(1f)` gives the WebView all the height the error panel does not use.
            WebView(
                state = webViewState,
                modifier = Modifier
                    .weight(1f),
                navigator = navigator,
                onCreated = { webView ->
                    cookieManager.setAcceptThirdPartyCookies(webView, true)
                    webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
                        if (!url.startsWith("data:")) {
                            // Pending cookies are written to storage before the download is handed
                            // off.
                            cookieManager.flush()
                            // With no selected server, every non-data download is silently
                            // ignored.
                            val trustedServer = serverList.selectedServer ?: return@setDownloadListener
                            val downloadUri = Uri.parse(url)
                            val serverAuthority = runCatching { Uri.parse(trustedServer) }.getOrNull()?.authority
                            Intent(Intent.ACTION_VIEW).let {
                                it.data = if (serverAuthority != null && downloadUri.authority == serverAuthority) {
                                    val token = cookieManager.getCookie(trustedServer, "token")
                                    downloadUri
                                        .buildUpon()
                                        .appendQueryParameter("token", token)
                                        .build()
                                } else {
                                    downloadUri
                                }
                                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                context.startActivity(it)
                            }
                        } else {
                            // A `data:` URL carries its content inline, so it is decoded on the IO
                            // dispatcher. A null result from `parseData` ends the coroutine
                            // without saving anything.
                            scope.launch {
                                val (mimeType, byteArray) = withContext(Dispatchers.IO) {
                                    parseData(url)
                                } ?: return@launch

                                val extension =
                                    MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                                // For "image/png" at 1700000000000 ms this gives
                                // "Screenshot_1700000000000.png"; a type with no known extension
                                // gives no extension.
                                val fileName = "Screenshot_${System.currentTimeMillis()}" + extension?.let { ".$it" }.orEmpty()

                                writer.write(fileName, mimeType, byteArray)
                            }
                        }
                    }
                    webView.settings.also {
                        // JavaScript must be enabled for the page to call the interface registered
                        // as "app" just below.
                        it.javaScriptEnabled = true
                        it.databaseEnabled = true
                        it.domStorageEnabled = true
                    }
                    webView.addJavascriptInterface(jsInterface, "app")
                },
                client = webViewClient,
                chromeClient = CustomWebChromeClient(LocalContext.current.findActivity()!!)
            )
            // The panel's visibility comes entirely from the current request's error list, so it
            // shows while any error in that list matches the set in `isServerUnavailableError` and
            // hides once the list is cleared.
            AnimatedVisibility(
                visible = webViewState.errorsForCurrentRequest.any {
                    it.error.isServerUnavailableError()
                },
                enter = slideIn {
                    // Entry starts one full panel height below its final position, so the panel
                    // rises from the bottom edge; the exit reverses this.
                    return@slideIn IntOffset(
                        0,
                        it.height
                    )
                },
                exit = slideOut {
                    return@slideOut IntOffset(
                        0,
                        it.height
                    )
                },
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                ) {
                    Box(modifier = Modifier.fillMaxWidth()) {
                        Button(
                            onClick = navigator::reload,
                            modifier = Modifier.align(Alignment.Center)
                        ) {
                            Text(stringResource(R.string.reload))
                        }
                        // Clearing the errors dismisses the panel without reloading, and it leaves
                        // the failed page in place.
                        IconButton(
                            onClick = {
                                webViewState.errorsForCurrentRequest.clear()
                            },
                            modifier = Modifier.align(Alignment.CenterEnd)
                        ) {
                            Icon(painterResource(R.drawable.ic_close), contentDescription = null)
                        }
                    }
                    Divider()
                    // The panel shows the server list inline so the user can pick another server
                    // without opening the sheet.
                    ServersListScreen()
                }
            }
        }
    }
}

// Errors that mean the server could not be reached or the request could not be served
private fun WebResourceError.isServerUnavailableError(): Boolean {
    // Only these eight codes count. Any other code, such as ERROR_UNKNOWN or ERROR_AUTHENTICATION,
    // leaves the panel hidden.
    return listOf(
        WebViewClient.ERROR_HOST_LOOKUP,
        WebViewClient.ERROR_CONNECT,
        WebViewClient.ERROR_TIMEOUT,
        WebViewClient.ERROR_REDIRECT_LOOP,
        WebViewClient.ERROR_FAILED_SSL_HANDSHAKE,
        WebViewClient.ERROR_BAD_URL,
        WebViewClient.ERROR_FILE_NOT_FOUND,
        WebViewClient.ERROR_TOO_MANY_REQUESTS,
    ).contains(errorCode)
}
