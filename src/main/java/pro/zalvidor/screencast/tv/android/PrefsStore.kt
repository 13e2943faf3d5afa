/*
 * Persists string key-value pairs in a private preferences file named screencast, and returns null
 * for keys never written.
 */
package pro.zalvidor.screencast.tv.android

import android.content.Context
import android.content.SharedPreferences
import pro.zalvidor.screencast.tv.core.KeyValueStore

/**
 * SharedPreferences-backed [KeyValueStore].
 */
class PrefsStore(context: Context) : KeyValueStore {
    private val prefs: SharedPreferences = context.getSharedPreferences("screencast", Context.MODE_PRIVATE)

    override fun getString(key: String): String? = prefs.getString(key, null)

    override fun putString(key: String, value: String) {
        // apply() updates the in-memory value at once and writes to disk in the background.
        prefs.edit().putString(key, value).apply()
    }
}
