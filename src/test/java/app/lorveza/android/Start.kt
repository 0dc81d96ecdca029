package app.lorveza.android

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, its host (not a test; the README's start command runs it):
 * Android creates MainApplication from the manifest, then MainActivity goes through its
 * lifecycle; its screen is drawn and written to target/screen.png. With -Dserver=<address>, that
 * address is first typed into the start screen and checked, as a user would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val activity = startMainActivity().get()
        System.getProperty("server")?.let { address ->
            field()!!.type(address)
            checkButton().click()
            waitFor { activity.window.decorView.findWebView() != null }
            println("Web app screen loading ${shadowOf(activity.window.decorView.findWebView()!!).lastLoadedUrl}")
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${file.absolutePath}")
    }
}
