package ir.jaldenia.piva.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

/**
 * کنترل mode صدا و مسیر بلندگو برای تماس. حین تماس mode روی MODE_IN_COMMUNICATION
 * است و بعد از تماس mode قبلی برگردانده می‌شود. focus بدون callback گرفته می‌شود.
 */
object AudioRouting {
    private var savedMode: Int = AudioManager.MODE_NORMAL
    private var focus: AudioFocusRequest? = null

    /**
     * آماده‌سازی صدا برای یک تماس تازه: mode فعلی ذخیره می‌شود، فوکوس صدا گرفته
     * می‌شود، mode به MODE_IN_COMMUNICATION می‌رود و بلندگو خاموش می‌شود.
     * اگر فوکوس از قبل گرفته شده باشد کاری نمی‌کند.
     */
    fun start(ctx: Context) {
        val am = ctx.getSystemService(AudioManager::class.java)
        // A non-null focus marks a call in progress. A second start therefore neither requests
        // focus again nor overwrites savedMode with MODE_IN_COMMUNICATION.
        if (focus != null) return
        // Read before the mode change below, so stop restores the mode that was active before the
        // call.
        savedMode = am.mode
        val f = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .build()
        am.requestAudioFocus(f)
        focus = f
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        setSpeaker(ctx, false)
    }

    /**
     * سوییچ بین بلندگوی گوشی و مسیر پیش‌فرض.
     *  - بلندگو: setCommunicationDevice(TYPE_BUILTIN_SPEAKER) روی API 31+؛ قبل از 31،
     *    setSpeakerphoneOn.
     *  - خاموش: clearCommunicationDevice روی API 31+ تا سیستم مسیر پیش‌فرض را انتخاب کند.
     */
    @Suppress("DEPRECATION")
    fun setSpeaker(ctx: Context, on: Boolean) {
        val am = ctx.getSystemService(AudioManager::class.java)
        if (Build.VERSION.SDK_INT >= 31) {
            if (on) {
                val dev = am.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                // If no built-in speaker is listed, routing stays as it was.
                if (dev != null) am.setCommunicationDevice(dev)
            } else {
                am.clearCommunicationDevice()
            }
        } else {
            am.isSpeakerphoneOn = on
        }
    }

    fun stop(ctx: Context) {
        val am = ctx.getSystemService(AudioManager::class.java)
        val f = focus ?: return
        // Routing is reset before the mode is restored and focus is released. focus is cleared
        // last, so a repeated stop returns early.
        setSpeaker(ctx, false)  // بلندگو را به حالت پیش‌فرض برگردان
        am.mode = savedMode
        am.abandonAudioFocusRequest(f)
        focus = null
    }
}
