// Stand-in for the Piva server, for running and testing the app here: in-memory sign-in
// (the code is always 1111, no SMS), contact lookup, ICE config and WebSocket call signalling.
package ir.jaldenia.piva.server

import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.http.UnauthorizedResponse
import io.javalin.websocket.WsContext
import org.json.JSONArray
import org.json.JSONObject
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

private val PHONE = Regex("^\\+989\\d{9}$")
private const val CODE = "1111"

class StubServer(port: Int = 0) {
    private val wanted = port
    private val requested = ConcurrentHashMap.newKeySet<String>()
    private val registered = ConcurrentHashMap.newKeySet<String>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val sockets = ConcurrentHashMap<String, WsContext>()
    private val calls = ConcurrentHashMap<String, Pair<String, String>>() // callId -> caller, callee
    private var app: Javalin? = null

    val port: Int get() = app?.port() ?: wanted

    fun start(): StubServer {
        app = Javalin.create { cfg ->
            cfg.showJavalinBanner = false
            cfg.jetty.modifyWebSocketServletFactory { it.idleTimeout = Duration.ofHours(1) }
            cfg.router.mount { r ->
                r.post("/api/auth/request") { ctx ->
                    val phone = body(ctx).optString("phone")
                    if (!PHONE.matches(phone)) return@post ctx.reply(400, err("invalid_phone"))
                    requested += phone
                    ctx.reply(200, JSONObject())
                }
                r.post("/api/auth/verify") { ctx ->
                    val b = body(ctx)
                    val phone = b.optString("phone")
                    if (b.optString("code") != CODE || phone !in requested) return@post ctx.reply(400, err("wrong_code"))
                    val token = UUID.randomUUID().toString()
                    tokens[token] = phone
                    registered += phone
                    ctx.reply(200, JSONObject().put("token", token))
                }
                r.post("/api/contacts/check") { ctx ->
                    authed(ctx) {
                        val phones = body(ctx).optJSONArray("phones") ?: JSONArray()
                        val found = (0 until phones.length()).map { phones.optString(it) }.filter { it in registered }.distinct()
                        ctx.reply(200, JSONObject().put("registered", JSONArray(found)))
                    }
                }
                r.get("/api/ice") { ctx ->
                    authed(ctx) {
                        val stun = JSONObject().put("urls", JSONArray(listOf("stun:127.0.0.1:3478")))
                            .put("username", "").put("credential", "")
                        ctx.reply(200, JSONObject().put("iceServers", JSONArray(listOf(stun))))
                    }
                }
                r.wsBeforeUpgrade("/ws") { ctx -> if (phoneOf(ctx.header("Authorization")) == null) throw UnauthorizedResponse() }
                r.ws("/ws") { ws ->
                    ws.onConnect { c ->
                        val me = phoneOf(c.header("Authorization")) ?: return@onConnect c.closeSession()
                        c.attribute("phone", me)
                        sockets[me] = c
                    }
                    ws.onMessage { c ->
                        val me = c.attribute<String>("phone") ?: return@onMessage
                        runCatching { JSONObject(c.message()) }.getOrNull()?.let { signal(me, it) }
                    }
                    ws.onClose { c -> c.attribute<String>("phone")?.let { sockets.remove(it, c) } }
                }
            }
        }.start("127.0.0.1", wanted)
        return this
    }

    fun stop() {
        app?.stop()
    }

    private fun signal(me: String, m: JSONObject) {
        val id = m.optString("callId").ifEmpty { return }
        val type = m.optString("type")
        if (type == "call") {
            val to = m.optString("to")
            if (sockets[to] == null) return send(me, msg("unavailable", id).put("reason", "offline"))
            calls[id] = me to to
            send(to, msg("incoming", id).put("from", me).put("sdp", m.opt("sdp")))
            return send(me, msg("ringing", id))
        }
        val (caller, callee) = calls[id] ?: return
        if (me != caller && me != callee) return
        val other = if (me == caller) callee else caller
        when (type) {
            "answer" -> if (me == callee) send(caller, msg("answer", id).put("sdp", m.opt("sdp")))
            "ice" -> send(other, m)
            "hangup" -> { calls.remove(id); send(other, msg("hangup", id)) }
            "reject" -> if (me == callee) { calls.remove(id); send(caller, msg("hangup", id).put("reason", "declined")) }
        }
    }

    private fun send(phone: String, m: JSONObject) {
        sockets[phone]?.send(m.toString())
    }

    private fun msg(type: String, id: String) = JSONObject().put("type", type).put("callId", id)
    private fun err(code: String) = JSONObject().put("error", code)
    private fun body(ctx: Context) = runCatching { JSONObject(ctx.body()) }.getOrElse { JSONObject() }
    private fun phoneOf(auth: String?) = auth?.removePrefix("Bearer ")?.trim()?.let { tokens[it] }
    private fun Context.reply(status: Int, o: JSONObject) {
        status(status).contentType("application/json").result(o.toString())
    }
    private inline fun authed(ctx: Context, f: () -> Unit) {
        if (phoneOf(ctx.header("Authorization")) == null) ctx.reply(401, err("unauthorized")) else f()
    }
}

fun main(args: Array<String>) {
    val s = StubServer(args.firstOrNull()?.toInt() ?: 8787).start()
    println("Piva stand-in server on http://127.0.0.1:${s.port}")
}
