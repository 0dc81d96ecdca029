package app.lorveza.android.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate runs first so setContent can attach the Compose view.
        super.onCreate(savedInstanceState)
        setContent {
        }
    }
}
