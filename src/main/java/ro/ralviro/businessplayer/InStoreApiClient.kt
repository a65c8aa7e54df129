/*
 * Wraps a JSON-over-HTTP backend for a location's player: login with location credentials and
 * device ID, reading location info and stations, logout, and reporting playback state. Every call
 * goes through `request()`, which checks the base URL, adds the bearer token if there is one,
 * sends an optional JSON body and parses the reply. A non-2xx reply becomes an `ApiException`. The
 * token field cannot change, so calls that need authentication need a new client built with the
 * token from login.
 */
package ro.ralviro.businessplayer

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

class InStoreApiClient(private val baseUrl: String, private val token: String = "") {
    data class LoginResult(val token: String, val locationId: String, val locationName: String)
    data class LocationInfo(val locationId: String, val locationName: String, val selectedStationId: Int?)
    data class Station(val id: Int, val name: String, val streamUrl: String, val logoUrl: String)

    fun login(locationId: String, password: String, deviceId: String, appVersion: String): LoginResult {
        val body = JSONObject()
            .put("location_id", locationId)
            .put("password", password)
            .put("device_id", deviceId)
            .put("app_version", appVersion)
        val json = request("POST", "/api/auth/login", body)
        /**
         * A missing key throws `JSONException` rather than yielding a partial result.
         */
        return LoginResult(json.getString("token"), json.getString("location_id"), json.getString("location_name"))
    }

    fun me(): LocationInfo {
        val json = request("GET", "/api/me", null)
        return LocationInfo(
            json.getString("location_id"),
            json.getString("location_name"),
            if (json.isNull("selected_station_id")) null else json.getInt("selected_station_id"),
        )
    }

    fun logout() {
        // The empty object still makes the call send a JSON body.
        request("POST", "/api/auth/logout", JSONObject())
    }

    fun stations(): List<Station> {
        val items = request("GET", "/api/stations", null).getJSONArray("stations")
        return (0 until items.length()).map {
            val item = items.getJSONObject(it)
            // Only the logo is optional and defaults to an empty string.
            Station(item.getInt("id"), item.getString("name"), item.getString("stream_url"), item.optString("logo_url", ""))
        }
    }

    fun reportState(stationId: Int?, appVersion: String, playbackState: String, error: String?) {
        val body = JSONObject()
            .put("station_id", stationId ?: JSONObject.NULL)
            .put("app_version", appVersion)
            .put("playback_state", playbackState)
            .put("error", error ?: JSONObject.NULL)
        request("POST", "/api/player/state", body)
    }

    private fun request(method: String, path: String, body: JSONObject?): JSONObject {
        // This runs on every call, so a rejected base URL throws `IllegalArgumentException` before
        // any connection is made.
        require(isAllowedServerUrl(baseUrl)) { "Folosește HTTPS sau o adresă HTTP din rețeaua locală." }
        val connection = (URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = method
            connection.connectTimeout = 7000
            connection.readTimeout = 10000
            connection.setRequestProperty("Accept", "application/json")
            // A blank token sends no header, which is how login is called.
            if (token.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            // `errorStream` may be null, and `orEmpty` turns that into "".
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)?.use {
                it.bufferedReader().readText()
            }.orEmpty()
            if (code !in 200..299) {
                // If the body is not JSON or has no `detail`, a 503 gives "Eroare server HTTP
                // 503".
                val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull() ?: ""
                throw ApiException(code, detail.ifBlank { "Eroare server HTTP $code" })
            }
            // An empty 2xx body yields an empty object, so callers can ignore it.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    // HTTPS is always allowed; plain HTTP only for localhost/emulator or, in debug builds, private IPv4 ranges.
    private fun isAllowedServerUrl(value: String): Boolean {
        val uri = runCatching { URI(value) }.getOrNull() ?: return false
        if (uri.scheme.equals("https", ignoreCase = true)) {
            return uri.host != null
        }
        if (!uri.scheme.equals("http", ignoreCase = true)) return false
        val host = uri.host?.lowercase() ?: return false
        if (host == "localhost" || host == "10.0.2.2") return true

        val parts = host.split('.').map { it.toIntOrNull() }
        if (parts.size != 4 || parts.any { it == null || it !in 0..255 }) return false
        if (!BuildConfig.DEBUG) return false

        return parts[0] == 10 ||
            parts[0] == 172 && parts[1]!! in 16..31 ||
            parts[0] == 192 && parts[1] == 168
    }
}
