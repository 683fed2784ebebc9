/*
 * Keeps the login session in a private SharedPreferences file. Each property reads or writes one
 * key, saveSession writes all four keys in one edit, and clear wipes them. Logged-in state comes
 * from the token alone.
 */
package com.fendaria.vendorchat.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the API token + session in SharedPreferences.
 */
class TokenStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("vendor_chat_session", Context.MODE_PRIVATE)

    /**
     * Writes use apply(), so the new value can be read at once while the disk write happens in the
     * background.
     */
    var apiToken: String?
        get() = prefs.getString("api_token", null)
        set(value) = prefs.edit().putString("api_token", value).apply()

    /**
     * Reads back -1 when no worker id is stored.
     */
    var workerId: Long
        get() = prefs.getLong("worker_id", -1L)
        set(value) = prefs.edit().putLong("worker_id", value).apply()

    var workerName: String?
        get() = prefs.getString("worker_name", null)
        set(value) = prefs.edit().putString("worker_name", value).apply()

    var registrationId: String?
        get() = prefs.getString("registration_id", null)
        set(value) = prefs.edit().putString("registration_id", value).apply()

    /**
     * False for both a missing token and an empty one.
     */
    val isLoggedIn: Boolean get() = !apiToken.isNullOrEmpty()

    /**
     * One editor commits all four values together rather than as four separate writes.
     */
    fun saveSession(token: String, id: Long, name: String?, registration: String?) {
        prefs.edit()
            .putString("api_token", token)
            .putLong("worker_id", id)
            .putString("worker_name", name)
            .putString("registration_id", registration)
            .apply()
    }

    /**
     * Removes every key, so isLoggedIn turns false and workerId reads -1.
     */
    fun clear() = prefs.edit().clear().apply()
}
