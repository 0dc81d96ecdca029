/*
 * Shows a modal dialog where the user types a server URL and submits it to ServersList. The
 * caller's MutableState controls visibility: it is read to decide whether to draw anything and
 * written to close the dialog. On submit, a coroutine calls addServer and keeps the controls
 * disabled until the call returns. A failed add leaves the dialog open with a toast, and a
 * successful one closes it. Once the dialog is shown, the text field receives focus.
 */
package app.lorveza.android.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.lorveza.android.R
import app.lorveza.android.ServersList
import app.lorveza.android.ui.theme.AppTheme
import app.lorveza.android.util.toast
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.launch

@Composable
fun AddServerDialog(isShown: MutableState<Boolean>) {
    // Returning before any remember call drops the text, the validation flag and the coroutine
    // scope from composition while hidden, so each reopening starts with an empty field.
    if (!isShown.value) return

    var text by remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }

    // The scope is tied to this composition, which lets the suspending addServer call run after
    // the click handler has returned.
    val scope = rememberCoroutineScope()

    val context = LocalContext.current

    // Set to true while addServer is pending, which disables both the text field and the add
    // button so the text cannot be edited or submitted again mid-request.
    var isValidating by remember { mutableStateOf(false) }

    // Dismissing by tapping outside or pressing back only flips the caller's state and adds
    // nothing.
    Dialog(
        onDismissRequest = { isShown.value = false }
    ) {
        AppTheme(Modifier.wrapContentSize()) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                        .padding(8.dp),
            ) {
                // The Uri keyboard type and single-line mode suit entering an address, and the
                // focus requester links this field to the effect at the end.
                OutlinedTextField(
                    modifier =
                        Modifier
                            .padding(horizontal = 16.dp)
                            .focusRequester(focusRequester),
                    value = text,
                    onValueChange = { text = it },
                    enabled = !isValidating,
                    label = { Text(stringResource(R.string.server_url)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true,
                )

                Row(
                    modifier =
                        Modifier
                            .wrapContentSize()
                            .align(Alignment.End),
                ) {
                    // The "no" button closes the dialog the same way a dismiss does, without
                    // touching ServersList.
                    TextButton(onClick = { isShown.value = false }) {
                        Text(stringResource(R.string.no))
                    }

                    Spacer(modifier = Modifier.width(16.dp))

                    Button(
                        onClick = {
                            isValidating = true
                            scope.launch {
                                // The Boolean from addServer picks the branch: false keeps the
                                // dialog and typed text so the user can correct it, and true
                                // closes the dialog.
                                val valid = ServersList.instance.addServer(text)
                                if (!valid) {
                                    context.toast(R.string.server_is_invalid)
                                } else {
                                    isShown.value = false
                                }
                                // The flag is reset on both branches, so the controls become
                                // usable again after a rejected URL.
                                isValidating = false
                            }
                        },
                        enabled = !isValidating,
                    ) {
                        Text(stringResource(R.string.add))
                    }
                }
            }
        }
    }

    // Wait for the dialog's first frame before focusing the text field
    LaunchedEffect(focusRequester) {
        // Keyed on the remembered requester, this effect runs once per appearance of the dialog
        // rather than on every recomposition.
        awaitFrame()
        focusRequester.requestFocus()
    }
}
