package app.lorveza.android.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.util.Base64
import android.webkit.CookieManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import org.apache.commons.io.IOUtils

/**
 * Emits every key already stored, then each key as it changes. The flow holds the listener until
 * awaitClose, which matters because SharedPreferences holds listeners weakly. Cancelling the
 * collector unregisters it.
 */
val SharedPreferences.keysFlow: Flow<String>
    get() = callbackFlow {
        for (key in all.keys) trySend(key)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> if (key != null) trySend(key) }
        registerOnSharedPreferenceChangeListener(listener)
        awaitClose { unregisterOnSharedPreferenceChangeListener(listener) }
    }

fun Context.toast(text: String, length: Int = Toast.LENGTH_LONG) {
    Toast.makeText(this, text, length).show()
}

fun Context.toast(@StringRes text: Int, length: Int = Toast.LENGTH_LONG) = toast(getString(text), length)

fun Context.toast(@StringRes text: Int, length: Int = Toast.LENGTH_LONG, vararg formatArgs: Any) =
    toast(getString(text, *formatArgs), length)

/**
 * Returns the value of the first cookie whose trimmed name equals key, or null if the URL has no
 * cookies or none matches. With "a=1; b=2" and key "b" the result is "2"; with "b=YWI=" it is "YWI=".
 */
fun CookieManager.getCookie(url: String, key: String) = getCookie(url)?.split(";")?.firstNotNullOfOrNull {
    val parts = it.split("=", limit = 2)
    if (parts.first().trim() == key) parts[1].trim()
    else null
}

// Splits a "data:" URI into its MIME type and the Base64-decoded payload.
fun parseData(data: String): Pair<String, ByteArray>? {
    if (!data.startsWith("data:")) return null
    val parts = data.replaceFirst("data:", "").split(",")
    // Parameters after ';' are dropped, so "data:text/plain;base64,SGk=" gives mime "text/plain".
    val mime = parts.firstOrNull()?.split(";")?.firstOrNull() ?: return null
    // With no comma, the result is null.
    val bytes = Base64.decode(parts.getOrNull(1) ?: return null, Base64.DEFAULT)
    return mime to bytes
}

fun Context.findActivity(): Activity? {
    return when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
}

// Lets the user pick a destination document and writes the given bytes into it.
@Composable
fun documentWriter(): DocumentWriter {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var mime by remember { mutableStateOf("*/*") }
    // Kept in state so the result callback, which runs after the picker closes, writes the bytes
    // passed to write().
    var dataToSave by remember { mutableStateOf(ByteArray(0)) }

    // The picker reads mime when it is launched, so the type that write() sets just before applies.
    val contract = remember {
        object : ActivityResultContracts.CreateDocument("*/*") {
            override fun createIntent(context: Context, input: String) = super.createIntent(context, input).setType(mime)
        }
    }
    val launcher = rememberLauncherForActivityResult(contract) {
        scope.launch {
            withContext(Dispatchers.IO) {
                // The picker was cancelled, so nothing is written.
                if (it == null) return@withContext
                context.contentResolver.openOutputStream(it).use {
                    IOUtils.write(dataToSave, it)
                }
            }
        }
    }
    return object : DocumentWriter {
        override fun write(name: String, mimeType: String, data: ByteArray) {
            mime = mimeType
            dataToSave = data
            launcher.launch(name)
        }
    }
}
