/*
 * Keeps the server list and the selected server in the default SharedPreferences, listing
 * build-configured servers ahead of stored ones. Adding a server first checks its status and only
 * then stores it; removing the selected server moves the selection to the first remaining one. The
 * composable getters wrap these values in Compose State, refreshed by a preference listener until
 * the composition leaves.
 */
package app.lorveza.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.preference.PreferenceManager
import app.lorveza.android.api.LorvezaApi
import kotlin.coroutines.cancellation.CancellationException

class ServersList private constructor(context: Context) {
	private val preferences: SharedPreferences =
		PreferenceManager.getDefaultSharedPreferences(context)

	suspend fun addServer(server: String): Boolean {
		// Any exception but cancellation, including a failed status request, yields false instead of
		// propagating.
		return runCatching {
			val trimmedServer = server.trim()

			val serverApi = LorvezaApi.create(trimmedServer)
			val status = serverApi.getStatus()
			if (!status.isOk()) {
				return false
			}

			// Copies the merged list, so built-in servers are written into the stored set too.
			val servers = serversList.toMutableSet()
			if (servers.add(trimmedServer)) {
				// A size of 1 means no built-in or stored server existed before, so the new one
				// becomes selected.
				if (servers.size == 1) {
					selectedServer = trimmedServer
				}
				preferences.edit().putStringSet(KEY_SERVERS_LIST, servers).apply()
				true
			} else {
				false
			}
		}.getOrElse {
			if (it is CancellationException) throw it
			false
		}
	}

	fun removeServer(server: String): Boolean {
		val servers = serversList.toMutableSet()

		return if (servers.remove(server)) {
			if (selectedServer == server) {
				// If the removed server was selected, the selection moves to the first remaining
				// server, or is cleared when none is left.
				selectedServer = servers.firstOrNull()
			}
			preferences.edit().putStringSet(KEY_SERVERS_LIST, servers).apply()
			true
		} else {
			false
		}
	}

	fun clearServers() {
		// Only stored entries are dropped: built-in servers still appear in serversList, and the
		// selection is left as is.
		preferences.edit().remove(KEY_SERVERS_LIST).apply()
	}

	//NB: this is not a state
	val serversList: List<String>
		get() {
			val servers = preferences.getStringSet(KEY_SERVERS_LIST, emptySet())?.toList().orEmpty()
			// Built-in servers come first, and distinct keeps each first occurrence, e.g. built-in
			// [a] plus stored [b, a] gives [a, b].
			return (BuildConfig.SERVERS.toList() + servers).distinct()
		}

	var selectedServer: String?
		get() = preferences.getString(KEY_SELECTED_SERVER, BuildConfig.SERVERS.firstOrNull())
		set(value) {
			preferences.edit().apply {
				// Null or blank clears the key, so the getter falls back to the first built-in
				// server.
				if (value.isNullOrBlank()) {
					remove(KEY_SELECTED_SERVER)
				} else {
					putString(KEY_SELECTED_SERVER, value)
				}
			}.apply()
		}

	@Composable
	fun getAllServers(): State<List<String>> {
		val serversState = remember { mutableStateOf(serversList) }
		// The constant key registers the listener once and unregisters it when this leaves the
		// composition.
		DisposableEffect(true) {
			val listener =
				SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
					if (key == KEY_SERVERS_LIST) {
						serversState.value = serversList
					}
				}

			preferences.registerOnSharedPreferenceChangeListener(listener)

			onDispose {
				preferences.unregisterOnSharedPreferenceChangeListener(listener)
			}
		}

		return serversState
	}

	@Composable
	fun getSelectedServer(): State<String?> {
		val currentServerState = remember { mutableStateOf(selectedServer) }
		DisposableEffect(true) {
			val listener =
				SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
					if (key == KEY_SELECTED_SERVER) {
						currentServerState.value = selectedServer
					}
				}

			preferences.registerOnSharedPreferenceChangeListener(listener)

			onDispose {
				preferences.unregisterOnSharedPreferenceChangeListener(listener)
			}
		}

		return currentServerState
	}


	companion object : Singleton<ServersList>() {
		private const val KEY_SERVERS_LIST = "servers-list"
		private const val KEY_SELECTED_SERVER = "selected-server"

		override fun createInstance(): ServersList {
			return ServersList(MainApplication.instance.applicationContext)
		}
	}
}
