package ir.jaldenia.piva.net

import ir.jaldenia.piva.data.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.PeerConnection
import java.util.concurrent.TimeUnit

/**
 * تماس‌های ساده HTTP/JSON با سرور؛ توکن ذخیره‌شده به‌صورت Bearer فرستاده می‌شود.
 */
object Api {
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        // ping برای زنده نگه داشتن WebSocket سیگنالینگ
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    private val JSON = "application/json; charset=utf-8".toMediaType()

    private suspend fun call(path: String, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val req = Request.Builder().url("${Prefs.server}$path").apply {
            // The header is sent only when a token is stored, so the auth calls before login go
            // without it.
            Prefs.token?.let { header("Authorization", "Bearer $it") }
            // Only calls with a body are sent as POST; all others go as GET.
            if (body != null) post(body.toString().toRequestBody(JSON))
        }.build()
        http.newCall(req).execute().use { res ->
            val obj = runCatching { JSONObject(res.body?.string().orEmpty()) }.getOrDefault(JSONObject())
            // A body that is empty or not JSON parses as an empty object, so the error falls back
            // to "http_<code>". For example, a 502 with an HTML page gives ApiException(502,
            // "http_502").
            if (!res.isSuccessful) throw ApiException(res.code, obj.optString("error", "http_${res.code}"))
            obj
        }
    }

    suspend fun requestCode(phone: String) { call("/api/auth/request", JSONObject().put("phone", phone)) }
    suspend fun verify(phone: String, code: String): String =
        call("/api/auth/verify", JSONObject().put("phone", phone).put("code", code)).getString("token")

    /** از میان این شماره‌ها، آن‌هایی را که در سرور ثبت‌نام کرده‌اند برمی‌گرداند. */
    suspend fun registeredAmong(phones: Collection<String>): Set<String> {
        val arr = JSONArray(phones)
        val res = call("/api/contacts/check", JSONObject().put("phones", arr))
        val out = res.optJSONArray("registered") ?: return emptySet()
        // Duplicate numbers collapse in the set.
        return List(out.length()) { out.getString(it) }.toSet()
    }

    // STUN/TURN: اول از سرور، وگرنه آخرین لیست موفق یا STUN رزرو.
    @Volatile private var cachedIce: List<PeerConnection.IceServer>? = null

    /**
     * Any failure falls back to the last good list or to the single STUN entry. This covers
     * network errors, ApiException, or a missing "iceServers" or "urls". cachedIce changes only
     * after the whole list builds.
     */
    suspend fun iceServers(): List<PeerConnection.IceServer> = try {
        val arr = call("/api/ice").getJSONArray("iceServers")
        List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            val urlsArr = o.getJSONArray("urls")
            val urls = List(urlsArr.length()) { urlsArr.getString(it) }
            PeerConnection.IceServer.builder(urls)
                .setUsername(o.optString("username", ""))
                .setPassword(o.optString("credential", ""))
                .createIceServer()
        }.also { cachedIce = it }
    } catch (e: Exception) {
        // /api/ice در دسترس نیست یا پاسخش نامعتبر است؛ از آخرین لیست موفق، وگرنه رزرو استفاده کن
        cachedIce ?: listOf(PeerConnection.IceServer.builder("stun:203.0.113.10:3478").createIceServer())
    }
}
