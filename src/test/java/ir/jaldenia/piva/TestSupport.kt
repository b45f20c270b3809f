/*
 * The tests' shared toolkit. It starts a StubServer and points Prefs at it, gets tokens through
 * the app's own Api, and grants permissions. It also feeds a contacts provider from static rows
 * and runs the main looper until a condition holds. Peer is a second signed-in user with its own
 * WebSocket to that server.
 */
package ir.jaldenia.piva

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import ir.jaldenia.piva.data.Prefs
import ir.jaldenia.piva.net.Api
import ir.jaldenia.piva.server.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** What the tests share: the server stand-in, signed-in users, an address book and waiting. */
object TestSupport {
    /**
     * The cast fails unless the test's application class is PivaApp.
     */
    val app: PivaApp get() = ApplicationProvider.getApplicationContext()

    /** Starts a server stand-in and points the app at it. */
    fun server(): StubServer = StubServer().start().also { Prefs.server = "http://127.0.0.1:${it.port}" }

    /** Signs [phone] in on the server through the app's Api and returns its token. */
    fun signUp(phone: String): String = runBlocking {
        // The app's stored token is set aside for the two calls and restored after verify, so
        // signing up another user leaves the app's login as it was. If either call throws, the
        // token stays null.
        val saved = Prefs.token
        Prefs.token = null
        Api.requestCode(phone)
        Api.verify(phone, "1111").also { Prefs.token = saved }
    }

    fun grant(vararg perms: String = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)) =
        shadowOf(app).grantPermissions(*perms)

    /** Registers an address book with these (name, number) rows. */
    fun addressBook(vararg rows: Pair<String, String>) {
        // Rows live in the companion because Robolectric creates the provider instance itself. Set
        // them before any query runs.
        AddressBook.rows = rows.toList()
        // Registered under the contacts authority, so ContactsContract content URIs reach
        // AddressBook.
        Robolectric.setupContentProvider(AddressBook::class.java, ContactsContract.AUTHORITY)
    }

    /** Runs the main looper until [cond] holds. */
    fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // The condition is checked before the deadline, so one that already holds returns at once.
        // Otherwise each pass runs the due main-looper tasks and sleeps 10 ms, failing with "timed
        // out" after timeoutMs.
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Whether a node shows [text]. */
    fun ComposeTestRule.has(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    fun ComposeTestRule.waitText(text: String) = waitUntil(10_000) { has(text) }

    class AddressBook : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(projection).apply {
                // Each row fills the NUMBER column with its number and every other requested
                // column with its name. The uri, selection and sort are ignored, and a null
                // projection fails.
                rows.forEach { (name, number) -> addRow(projection!!.map { if (it == ContactsContract.CommonDataKinds.Phone.NUMBER) number else name }) }
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            var rows = listOf<Pair<String, String>>()
        }
    }

    /** A second user on the server: its own WebSocket, the messages it gets, and what it sends. */
    class Peer(server: StubServer, val phone: String) {
        val inbox = LinkedBlockingQueue<JSONObject>()
        private val ws: WebSocket

        init {
            // Runs in the constructor, so creating a Peer signs it up on the server as a blocking
            // call.
            val token = signUp(phone)
            val req = Request.Builder().url("ws://127.0.0.1:${server.port}/ws").header("Authorization", "Bearer $token").build()
            val opened = LinkedBlockingQueue<Boolean>()
            ws = Api.http.newWebSocket(req, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { opened.add(true) }
                // Listener callbacks arrive on OkHttp's threads, and the queues hand their results
                // to the test thread.
                override fun onMessage(webSocket: WebSocket, text: String) { inbox.add(JSONObject(text)) }
            })
            // Blocks up to 5 s for onOpen and throws if the socket has not opened by then.
            checkNotNull(opened.poll(5, TimeUnit.SECONDS)) { "peer not connected" }
        }

        fun send(type: String, callId: String, vararg fields: Pair<String, Any>) {
            ws.send(JSONObject().put("type", type).put("callId", callId).apply { fields.forEach { (k, v) -> put(k, v) } }.toString())
        }

        /** The next message of this type, skipping others. */
        fun next(type: String): JSONObject {
            while (true) {
                val m = checkNotNull(inbox.poll(10, TimeUnit.SECONDS)) { "no $type" }
                // Messages of other types are taken off the queue and lost. Each wait lasts up to
                // 10 s, and an empty wait throws.
                if (m.getString("type") == type) return m
            }
        }

        /**
         * 1000 is the WebSocket normal-closure code.
         */
        fun close() = ws.close(1000, null)
    }
}
