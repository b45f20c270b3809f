/*
 * Keeps the login token, server address and a battery-prompt flag in a private SharedPreferences
 * file named piva. It reaches that file through PivaApp.instance on every access, so it works only
 * after the application is created.
 */
package ir.jaldenia.piva.data

import android.content.Context
import android.content.SharedPreferences
import ir.jaldenia.piva.PivaApp

/** The stored login and settings. */
object Prefs {
    private const val SERVER = "server"

    private val sp: SharedPreferences
        get() = PivaApp.instance.getSharedPreferences("piva", Context.MODE_PRIVATE)

    /** Base address of the server, for HTTP and the WebSocket alike. */
    var server: String
        get() = sp.getString(SERVER, null) ?: "https://app.example"
        set(v) = sp.edit().putString(SERVER, v).apply()

    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    /**
     * This only checks that a token is stored; it does not check that the server still accepts it.
     */
    val loggedIn: Boolean get() = token != null

    var askedBattery: Boolean
        get() = sp.getBoolean("askedBattery", false)
        set(v) = sp.edit().putBoolean("askedBattery", v).apply()

    /** Drops the stored login; the server setting stays. */
    fun clear() {
        val s = sp.getString(SERVER, null)
        // The server is read before clear and written back in the same edit. If none was stored,
        // putString with null leaves it absent, so the default applies again.
        sp.edit().clear().putString(SERVER, s).apply()
    }
}
