package app.lorveza.android.ui.screen

import android.webkit.JavascriptInterface
import androidx.compose.material.ModalBottomSheetState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The page's JavaScript object "app".
class JSInterfaceHandler(private val scope: CoroutineScope, private val sheetState: ModalBottomSheetState) {
    // Called by the page to open the server switcher.
    @JavascriptInterface
    fun showServerSwitcher() {
        scope.launch { sheetState.show() }
    }
}
