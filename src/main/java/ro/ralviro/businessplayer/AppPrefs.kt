/*
 * Holds the name of one private preferences file and the key strings under which login, location,
 * channel, station, stream, logo, status and error values are stored. `prefs()` opens that file
 * for reading and writing.
 */
package ro.ralviro.businessplayer

import android.content.Context
import android.content.SharedPreferences

object AppPrefs {
    const val PRODUCTION_SERVER_URL: String = "https://api.player-backend.example"
    private const val PREFS = "instore_radio_prefs"
    const val KEY_SERVER_URL: String = "server_url"
    const val KEY_TOKEN: String = "auth_token"
    const val KEY_LOCATION_ID: String = "location_id"
    const val KEY_LOCATION_NAME: String = "location_name"
    const val KEY_CHANNEL: String = "state_channel"
    const val KEY_STATION_ID: String = "station_id"
    const val KEY_STREAM_URL: String = "stream_url"
    const val KEY_LOGO_URL: String = "logo_url"
    const val KEY_STATUS: String = "state_status"
    const val KEY_ERROR: String = "state_error"

    /**
     * Each call opens the same named file in private mode, so values written through one Context
     * can be read through any other in the app.
     */
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
