package app.lorveza.android.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.accompanist.web.AccompanistWebChromeClient

/**
 * Opens the system picker for a file input in the page, through the activity's result registry,
 * and hands the chosen file back to the page, or none when the picker is cancelled.
 */
class CustomWebChromeClient(private val activity: Activity) : AccompanistWebChromeClient() {
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        val intent = fileChooserParams?.createIntent() ?: return false
        lateinit var launcher: ActivityResultLauncher<Intent>
        launcher = (activity as ComponentActivity).activityResultRegistry.register(
            "file_chooser",
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val uri = result.data?.data
            filePathCallback?.onReceiveValue(
                if (result.resultCode == Activity.RESULT_OK && uri != null) arrayOf(uri) else null
            )
            launcher.unregister()
        }
        launcher.launch(intent)
        return true
    }
}
