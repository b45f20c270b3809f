package ir.jaldenia.piva.call

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import ir.jaldenia.piva.data.Prefs
import ir.jaldenia.piva.net.Signaling

/**
 * Foreground service ماندگارِ اتصال سیگنالینگ.
 *
 * نوع microphone فقط حین تماس و با داشتن مجوز میکروفون اضافه می‌شود؛
 * روی Android 14 به بعد نوع specialUse همیشه هست.
 */
class SignalingService : Service() {

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // شبکهٔ جدید در دسترس است؛ فوراً دوباره وصل شو.
            Signaling.reconnectNow()
        }
    }

    override fun onCreate() {
        super.onCreate()
        CallManager.state // ensure exists
        instance = this
        // instance is set first so update can reach this service. startForeground must follow
        // startForegroundService promptly, so it is called here.
        goForeground(inCall = CallManager.state.value.inCall)
        getSystemService(ConnectivityManager::class.java)
            .registerDefaultNetworkCallback(networkCallback)
        // توکن نامعتبر: اطلاعات ورود پاک و سرویس متوقف می‌شود.
        Signaling.onUnauthorized = {
            // Credentials are cleared first, so a later onStartCommand sees loggedIn as false and
            // stops.
            Prefs.clear()
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart delivers a null intent, and it still passes through this check.
        if (!Prefs.loggedIn) {
            stopSelf()
            return START_NOT_STICKY
        }
        Signaling.start()
        // سیستم کم‌حافظه این سرویس را می‌کشد و سعی می‌کند بعد زنده کند.
        return START_STICKY
    }

    override fun onDestroy() {
        instance = null
        try {
            // unregisterNetworkCallback throws if the callback is not registered.
            getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(networkCallback)
        } catch (_: Throwable) {
        }
        Signaling.stop()
        super.onDestroy()
    }

    private fun goForeground(inCall: Boolean) {
        val ui = CallManager.state.value
        val notif = Notifications.service(this, ui.takeIf { inCall })

        // نوع microphone را فقط حین تماس و با مجوز میکروفون اضافه می‌کنیم.
        val micGranted = inCall &&
            ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED

        val type = when {
            // The microphone type is added only when RECORD_AUDIO is granted, because starting
            // with it without that permission throws.
            Build.VERSION.SDK_INT >= 34 ->
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE or
                    if (micGranted) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
            Build.VERSION.SDK_INT >= 30 ->
                if (micGranted) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
            else -> 0
        }

        try {
            ServiceCompat.startForeground(this, Notifications.ID_SERVICE, notif, type)
        } catch (e: Exception) {
            // اگر OS اجازهٔ نوعِ خاصی را نداد، بدونِ آن بالا بیاور تا رها نشود.
            Log.w(TAG, "startForeground with type $type failed", e)
            // The retry keeps specialUse on API 34+ and drops only the microphone type.
            val fallback = if (Build.VERSION.SDK_INT >= 34)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
            ServiceCompat.startForeground(this, Notifications.ID_SERVICE, notif, fallback)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "PivaService"

        @Volatile private var instance: SignalingService? = null

        fun start(ctx: Context) {
            if (!Prefs.loggedIn) return
            try {
                ContextCompat.startForegroundService(ctx, Intent(ctx, SignalingService::class.java))
            } catch (e: Throwable) {
                Log.w(TAG, "could not start", e)
            }
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, SignalingService::class.java))
        }

        /** وقتی وضعیت تماس عوض شد، اعلان و نوع سرویس را هم عوض کنیم. */
        fun update(ctx: Context, inCall: Boolean) {
            // Read once so the reference cannot become null between the check and its use.
            // goForeground always runs on the main thread.
            val s = instance
            if (s != null) {
                // startForeground روی همان سرویس دوباره فراخوانی = آپدیت اعلان.
                ContextCompat.getMainExecutor(ctx).execute { s.goForeground(inCall) }
            } else if (inCall) {
                // With no running service, only an active call starts it, and start still requires
                // login.
                start(ctx)
            }
        }
    }
}
