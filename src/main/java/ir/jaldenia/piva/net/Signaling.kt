package ir.jaldenia.piva.net

import android.os.Handler
import android.os.Looper
import ir.jaldenia.piva.data.Prefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * کانال سیگنالینگ: یک WebSocket به ‎/ws با پیام‌های JSON و اتصال دوبارهٔ خودکار.
 */
object Signaling {
    enum class Status { DISCONNECTED, CONNECTING, CONNECTED }

    private val _status = MutableStateFlow(Status.DISCONNECTED)
    val status: StateFlow<Status> = _status

    /** وقتی سرور توکن را نپذیرد (401) روی ترد اصلی صدا زده می‌شود. */
    var onUnauthorized: () -> Unit = {}

    /** هر پیام JSON دریافتی از WebSocket به اینجا می‌رسد. */
    var onMessage: (JSONObject) -> Unit = {}

    private val handler = Handler(Looper.getMainLooper())
    private var ws: WebSocket? = null
    private var wanted = false
    private var attempt = 0

    private val reconnect = Runnable {
        synchronized(this) {
            // This is checked again because start, stop or reconnectNow may have run after this
            // was posted.
            if (wanted && ws == null) open()
        }
    }

    /** اتصال رو باز کن (مکرر بی‌خطر). */
    @Synchronized
    fun start() {
        wanted = true
        if (ws != null) return
        handler.removeCallbacks(reconnect)
        open()
    }

    /** اتصال رو ببند و هر تلاش برنامه‌ریزی‌شده موجود رو لغو کن. */
    @Synchronized
    fun stop() {
        wanted = false
        handler.removeCallbacks(reconnect)
        ws?.close(1000, null)
        ws = null
        _status.value = Status.DISCONNECTED
    }

    /** اگر وصل نیستیم، همین حالا دوباره وصل شو. */
    @Synchronized
    fun reconnectNow() {
        if (!wanted || _status.value == Status.CONNECTED) return
        handler.removeCallbacks(reconnect)
        ws?.cancel()
        ws = null
        // A manual reconnect restarts backoff at 1 s.
        attempt = 0
        open()
    }

    /** پیام JSON را روی سوکت فعلی بفرست؛ اگر سوکتی نباشد یا ارسال نشود false برمی‌گرداند. */
    fun send(msg: JSONObject): Boolean {
        val socket = synchronized(this) { ws }
        return socket?.send(msg.toString()) ?: false
    }

    private fun open() {
        // Without a token no socket opens and no retry is scheduled.
        val token = Prefs.token ?: return
        _status.value = Status.CONNECTING
        // آدرس http(s) سرور به ws(s) تبدیل می‌شود
        val url = Prefs.server.replaceFirst("http", "ws") + "/ws"
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .build()
        ws = Api.http.newWebSocket(req, Listener())
    }

    @Synchronized
    private fun dropped(sock: WebSocket, schedule: Boolean) {
        // Callbacks from a socket already replaced or stopped are ignored. This keeps a stale
        // close from clearing the current socket or scheduling an extra retry.
        if (sock != ws) return
        ws = null
        _status.value = Status.DISCONNECTED
        if (wanted && schedule) {
            // تأخیر نمایی با سقف ۳۰ ثانیه
            val delay = minOf(30_000L, 1_000L shl minOf(attempt, 5))
            attempt++
            handler.postDelayed(reconnect, delay)
        }
    }

    private class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(Signaling) {
                if (webSocket != ws) return
                attempt = 0
                _status.value = Status.CONNECTED
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (webSocket != ws) return
            val m = runCatching { JSONObject(text) }.getOrNull() ?: return
            Signaling.onMessage(m) // روی ترد پس‌زمینهٔ OkHttp
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answering the server's close lets onClosed follow, which runs dropped.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // A close with code 4000 is never retried; any other close code schedules a reconnect.
            dropped(webSocket, schedule = code != 4000)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // A 401 during the handshake is not retried; the callback is posted to the main
            // thread.
            if (response?.code == 401) {
                dropped(webSocket, schedule = false)
                handler.post { onUnauthorized() }
            } else {
                dropped(webSocket, schedule = true)
            }
        }
    }
}
