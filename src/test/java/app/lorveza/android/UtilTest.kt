/*
 * Checks small helpers against Robolectric's Android: a flow of changed preference keys, data URI
 * decoding, cookie lookup by name and the status check.
 */
package app.lorveza.android

import android.content.Context
import android.content.SharedPreferences
import android.webkit.CookieManager
import app.lorveza.android.api.data.Status
import app.lorveza.android.util.getCookie
import app.lorveza.android.util.keysFlow
import app.lorveza.android.util.parseData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UtilTest {
    @Test
    fun keysFlowEmitsStoredThenChangedKeysUntilCancelled() = runBlocking {
        val stored = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)
        stored.edit().putString("a", "1").commit()
        // Records the listeners that the flow registers, so the test can tell that cancelling
        // unregisters them.
        val listeners = mutableSetOf<SharedPreferences.OnSharedPreferenceChangeListener>()
        // Delegates every call to the real preferences and intercepts only listener registration
        // and removal.
        val preferences = object : SharedPreferences by stored {
            override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
                listeners += listener
                stored.registerOnSharedPreferenceChangeListener(listener)
            }

            override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
                listeners -= listener
                stored.unregisterOnSharedPreferenceChangeListener(listener)
            }
        }
        val keys = mutableListOf<String>()

        // Unconfined starts the collector at once in this thread, so the flow is collecting before
        // the next commit.
        val collector = launch(Dispatchers.Unconfined) { preferences.keysFlow.collect { keys += it } }
        stored.edit().putString("b", "2").commit()
        // Clearing notifies a null key, which is not a key to emit.
        stored.edit().clear().commit()
        collector.cancelAndJoin()

        // "a" was stored before collecting and "b" comes from the change. The clear adds nothing,
        // and after cancelling no listener is left.
        assertEquals(listOf("a", "b"), keys)
        assertTrue(listeners.isEmpty())
    }

    @Test
    fun parseDataDecodesDataUrisOnly() {
        // The text after "data:" and before ";base64" is the MIME type, and the part after the
        // comma decodes to the bytes of "Hi".
        val (mime, bytes) = parseData("data:text/plain;base64,SGk=")!!
        assertEquals("text/plain", mime)
        assertEquals("Hi", String(bytes))
        // A URL that is not a data URI yields null, and so does a data URI with no comma and no
        // payload.
        assertNull(parseData("https://host/file.txt"))
        assertNull(parseData("data:text/plain;base64"))
    }

    @Test
    fun getCookieFindsTheNamedCookie() {
        val cookieManager = CookieManager.getInstance()
        // Two cookies on the same host, so the lookup must pick out the named one.
        cookieManager.setCookie("http://cookies.example/", "a=1")
        cookieManager.setCookie("http://cookies.example/", "token=abc")

        assertEquals("abc", cookieManager.getCookie("http://cookies.example/", "token"))
        assertNull(cookieManager.getCookie("http://cookies.example/", "missing"))
        assertNull(cookieManager.getCookie("http://none.example/", "token"))
        // A value may itself hold "=", as padded Base64 does.
        cookieManager.setCookie("http://cookies.example/", "session=YWI=")
        assertEquals("YWI=", cookieManager.getCookie("http://cookies.example/", "session"))
    }

    @Test
    fun statusIsOkOnlyForLowercaseOk() {
        assertTrue(Status("ok").isOk())
        assertFalse(Status("OK").isOk())
    }
}
