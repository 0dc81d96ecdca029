/*
 * Checks ServersList directly, with a local status server that answers three checks with "ok".
 * Adding trims the address and refuses a duplicate or an address that fails the check. Only the
 * first saved server is selected. Removing the selection falls back to the first server left, and
 * a null or blank selection clears it. Each test ends by clearing the list and selection and
 * stopping the server.
 */
package app.lorveza.android

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServersListTest {
    private val servers = ServersList.instance
    private val statusServer = statusServer("ok", "ok", "ok")
    private val first = statusServer.url("/").toString()
    private val second = "http://127.0.0.1:${statusServer.port}/"

    @After
    fun tearDown() {
        resetServers()
        statusServer.shutdown()
    }

    @Test
    fun addSavesTrimmedServerOnceAndSelectsOnlyTheFirst() = runBlocking {
        // The address is saved trimmed, so adding the same address again is refused as a
        // duplicate.
        assertTrue(servers.addServer(" $first\n"))
        assertFalse(servers.addServer(first))
        assertTrue(servers.addServer(second))

        assertEquals(setOf(first, second), servers.serversList.toSet())
        assertEquals(first, servers.selectedServer)
    }

    @Test
    fun addRejectsServersThatFailTheCheck() = runBlocking {
        // A server answering "maintenance" fails the check, and so do a stopped server and a blank
        // address.
        val other = statusServer("maintenance")
        assertFalse(servers.addServer(other.url("/").toString()))
        other.shutdown()
        assertFalse(servers.addServer(other.url("/").toString()))
        assertFalse(servers.addServer(" "))

        assertEquals(emptyList<String>(), servers.serversList)
        assertNull(servers.selectedServer)
    }

    @Test
    fun removeFallsBackToTheFirstLeftAndClearEmptiesTheList() = runBlocking {
        servers.addServer(first)
        servers.addServer(second)
        servers.selectedServer = second

        // Removing an address that is not in the list returns false and leaves the selection on
        // second.
        assertFalse(servers.removeServer("http://absent.example/"))
        assertTrue(servers.removeServer(second))
        assertEquals(first, servers.selectedServer)
        assertTrue(servers.removeServer(first))
        assertNull(servers.selectedServer)

        servers.addServer(first)
        servers.clearServers()
        assertEquals(emptyList<String>(), servers.serversList)
    }

    @Test
    fun selectedServerIsClearedByNullOrBlank() {
        servers.selectedServer = first
        assertEquals(first, servers.selectedServer)
        servers.selectedServer = " "
        assertNull(servers.selectedServer)
        servers.selectedServer = first
        servers.selectedServer = null
        assertNull(servers.selectedServer)
    }
}
