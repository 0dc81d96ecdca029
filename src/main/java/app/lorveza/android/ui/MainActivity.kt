/*
 * Shows the app's entry screen, which switches to the selected server's web app once ServersList
 * reports a selection. Until then it renders a logo, an address field and a credit line. The
 * field's check button runs addServer in a coroutine. The field is disabled and a spinner replaces
 * the icon until that call returns, and a false result shows a toast.
 */
package app.lorveza.android.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.lorveza.android.R
import app.lorveza.android.ServersList
import app.lorveza.android.ui.screen.AddServerDialog
import app.lorveza.android.ui.screen.WebAppScreen
import app.lorveza.android.ui.theme.AppTheme
import app.lorveza.android.util.LinkifyText
import app.lorveza.android.util.toast

import kotlinx.coroutines.launch

/**
 * Sets the Compose content once; which screen appears is decided again on each composition from
 * the selected server.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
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

@Composable
private fun EmptyScreen() {
    // Handed to AddServerDialog as the state object itself, not its value, and kept across
    // recompositions by remember.
    val showAddServerDialog = remember { mutableStateOf(false) }
    // Prefilled with the same sample address shown as the label, so pressing check right away
    // submits that address.
    val serverName = remember { mutableStateOf("https://demo.server.example/") }
    // This scope is cancelled when EmptyScreen leaves composition, so a pending addServer call is
    // cancelled too.
    val scope = rememberCoroutineScope()
    // Captured here because the toast is shown from inside the coroutine, where composition locals
    // cannot be read.
    val context = LocalContext.current
    // True only while addServer runs; it disables the field and swaps the check icon for a
    // spinner.
    val isValidating = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_logo),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth(.8f)
                .wrapContentHeight()
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(text = stringResource(id = R.string.add_server_to_continue))
        Spacer(modifier = Modifier.height(16.dp))
        OutlinedTextField(
            value = serverName.value,
            onValueChange = {
                serverName.value = it
            },
            enabled = !isValidating.value,
            label = { Text(text = "https://demo.server.example/") },
            trailingIcon = {
                IconButton(onClick = {
                    isValidating.value = true
                    // Validate and add the entered server in the background
                    scope.launch {
                        // Reads the field's text at the moment the coroutine runs, not when the
                        // button was drawn.
                        val result = ServersList.instance.addServer(serverName.value)
                        if (!result) {
                            context.toast(R.string.server_is_invalid)
                        }
                        // Reached after both a true and a false result, so the field is enabled
                        // again for another try.
                        isValidating.value = false
                    }
                }) {
                    if (isValidating.value) {
                        CircularProgressIndicator()
                    } else {
                        Icon(Icons.Default.Check, contentDescription = null)
                    }
                }
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            singleLine = true
        )

        // The domain fills the format argument of powered_by_x before LinkifyText renders it.
        LinkifyText(
            stringResource(id = R.string.powered_by_x, "vendor.example"),
            Modifier
                .wrapContentSize()
                .padding(8.dp),
            style = MaterialTheme.typography.subtitle2
        )
    }
    // Placed after the Column, outside its vertical arrangement.
    AddServerDialog(showAddServerDialog)
}
