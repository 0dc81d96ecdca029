/*
 * Shows the server entries held by the ServersList singleton, lets the user mark one as selected,
 * and offers removal of entries not listed in BuildConfig.SERVERS. ServersListScreen lays out a
 * title, a lazy list with one ServerListItem row per entry, and a floating add button. Each row
 * keeps its own remembered flag, and DeleteServer reads that flag to decide whether to show a
 * confirmation; only its OK button calls removeServer. The add button and AddServerDialog share a
 * separate flag in the same way.
 */
package app.lorveza.android.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.AlertDialog
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.lorveza.android.BuildConfig
import app.lorveza.android.R
import app.lorveza.android.ServersList

@Composable
fun ServersListScreen(modifier: Modifier = Modifier) {
    // The entries are read through .value inside the LazyColumn content, so the rows reflect
    // whatever that holds when the content lambda runs.
    val allServers = ServersList.instance.getAllServers()

    // remember keeps this flag across recompositions. It starts false, the floating button sets it
    // true, and AddServerDialog receives it to decide whether to show.
    val addServersVisible = remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(id = R.string.servers_list),
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
        )

        Spacer(modifier = Modifier.width(16.dp))

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
        ) {
            allServers.value.let {
                // Builds one ServerListItem per entry, and an empty list shows no rows. No key is
                // given, so rows are identified by position, and each row's remembered delete flag
                // follows that position.
                items(it) { server ->
                    ServerListItem(server)
                }
            }
        }

        // Placed after the list inside the Column and aligned to End, so it sits below the last
        // row at the right edge.
        FloatingActionButton(
            onClick = {
                addServersVisible.value = true
            },
            content = {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = null,
                )
            },
            modifier = Modifier
                .align(Alignment.End)
                .padding(bottom = 16.dp, end = 16.dp),
            backgroundColor = MaterialTheme.colors.primary,
        )
    }

    // Called outside the Column with the same state object the button writes, so the dialog is not
    // laid out as part of the column.
    AddServerDialog(addServersVisible)
}

@Composable
internal fun ServerListItem(server: String) {
    val serversList = ServersList.instance
    val selectedServer = serversList.getSelectedServer()

    val deleteServerAlertIsVisible = remember { mutableStateOf(false) }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Tapping anywhere on the name makes it the selected server. weight(1f) gives the name all
        // width left over after the check and delete icons.
        TextButton(
            onClick = {
                serversList.selectedServer = server
            },
            modifier = Modifier.weight(1.0f),
        ) {
            // One line with an ellipsis keeps a long server string from wrapping and pushing the
            // icons out of the row.
            Text(
                text = server,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.CenterVertically),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The check mark appears only on the row whose string equals the selected value exactly.
        if (selectedServer.value == server)
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier
                    .padding(6.dp)
                    .align(Alignment.CenterVertically),
            )
        // Built-in servers cannot be deleted
        if (!BuildConfig.SERVERS.contains(server)) {
            // This button only opens the confirmation dialog; the server is not removed here.
            IconButton(
                onClick = { deleteServerAlertIsVisible.value = true },
                modifier = Modifier.align(Alignment.CenterVertically),
                content = {
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = null,
                    )
                },
            )
        }
    }

    // Composed for every row, but it shows a dialog only after this row's own delete button has
    // set the flag.
    DeleteServer(deleteServerAlertIsVisible, server)
}

@Composable
private fun DeleteServer(deleteServerAlertIsVisible: MutableState<Boolean>, server: String) {
    // The early return means no dialog is composed while the flag is false.
    if (!deleteServerAlertIsVisible.value) return

    val serversList = ServersList.instance
    // Tapping outside the dialog or pressing Cancel only clears the flag. OK clears the flag and
    // then removes the server, so the dialog closes in every case. The message is built with the
    // server string as its format argument.
    AlertDialog(
        onDismissRequest = { deleteServerAlertIsVisible.value = false },
        confirmButton = {
            TextButton(
                onClick = {
                    deleteServerAlertIsVisible.value = false
                    serversList.removeServer(server)
                },
                content = { Text(stringResource(id = android.R.string.ok)) },
            )
        },
        dismissButton = {
            TextButton(
                onClick = { deleteServerAlertIsVisible.value = false },
                content = { Text(stringResource(id = R.string.cancel)) },
            )
        },
        title = {
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = null,
            )
        },
        text = {
            Text(
                stringResource(
                    id = R.string.delete_server_question,
                    server
                )
            )
        },
    )
}
