package app.lorveza.android.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import app.lorveza.android.ServersList
import app.lorveza.android.ui.screen.WebAppScreen
import app.lorveza.android.ui.theme.AppTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate runs first so setContent can attach the Compose view.
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme(Modifier.fillMaxSize()) {
                // The start screen until a server is selected, then that server's web app.
                val selectedServer = ServersList.instance.getSelectedServer().value
                if (selectedServer == null) EmptyScreen() else WebAppScreen(selectedServer)
            }
        }
    }
}
