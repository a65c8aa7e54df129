/*
 * Gives the device a lasting identifier: the first call generates an uppercase random UUID and
 * saves it, and later calls return the saved value.
 */
package ro.ralviro.businessplayer

import android.content.Context
import java.util.UUID

object DeviceIdentity {
    private const val PREFS = "media_prep_prefs"
    private const val KEY_DEVICE_ID = "device_id"

    fun getOrCreate(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY_DEVICE_ID, null)
        // A blank saved value counts as missing and gets replaced.
        if (!existing.isNullOrBlank()) return existing

        val generated = UUID.randomUUID().toString().uppercase()
        prefs.edit().putString(KEY_DEVICE_ID, generated).apply()
        return generated
    }
}
