package ro.ralviro.businessplayer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class InStoreApiClientTest {
    @get:Rule val backend = TestBackend()

    @Test fun loginGivesTokenAndWrongPasswordGivesBackendDetail() {
        val login = backend.login()
        assertEquals("Magazin Centru", login.locationName)
        assertTrue(login.token.isNotBlank())
        val error = assertThrows(ApiException::class.java) {
            InStoreApiClient(backend.url).login("magazin-centru", "gresit", "test-device", "0.1.0")
        }
        assertEquals(401, error.statusCode)
        assertEquals("ID-ul locației sau parola sunt greșite.", error.message)
    }

    @Test fun stationsCarryTheirIdsAndTrailingSlashIsTrimmed() {
        val api = InStoreApiClient(backend.url + "/", backend.login().token)
        assertEquals(listOf(1, 2, 3), api.stations().map { it.id })
        assertEquals(2, api.me().selectedStationId)
    }

    @Test fun logoutEndsTheSession() {
        val api = InStoreApiClient(backend.url, backend.login().token)
        api.logout()
        assertEquals(401, assertThrows(ApiException::class.java) { api.me() }.statusCode)
    }

    @Test fun reportStateReachesTheBackend() {
        InStoreApiClient(backend.url, backend.login().token).reportState(2, "0.8.3", "PLAYING", null)
        assertEquals(mapOf("app_version" to "0.8.3", "playback_state" to "PLAYING", "station_id" to "2"),
            backend.server.lastStates["magazin-centru"])
    }

    @Test fun plainHttpIsAllowedOnlyToLocalHosts() {
        val refused = assertThrows(IllegalArgumentException::class.java) { InStoreApiClient("http://radio.example.com").me() }
        assertEquals("Folosește HTTPS sau o adresă HTTP din rețeaua locală.", refused.message)
        // HTTPS passes the check and fails only at the connection, as nothing listens there.
        val https = runCatching { InStoreApiClient("https://localhost:1").me() }.exceptionOrNull()
        assertTrue(https !is IllegalArgumentException && https != null)
    }
}
