/*
 * Rings and vibrates for an incoming call, choosing what to play from the ringer mode read when
 * start runs. The two fields hold what start began so stop can end it. start calls stop first, so
 * a repeated start cancels the ringtone and vibration it stored earlier.
 */
package ir.jaldenia.piva.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings

/**
 * زنگ + ارتعاش برای تماس ورودی، مطابق حالت زنگ گوشی: در حالت عادی زنگ و ارتعاش،
 * در حالت ویبره فقط ارتعاش و در حالت سکوت هیچ‌کدام.
 */
object Ringer {
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    fun start(ctx: Context) {
        stop()
        val am = ctx.getSystemService(AudioManager::class.java)
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // Only normal mode plays the default ringtone. Vibrate and silent modes skip it.
        if (am.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            val r = RingtoneManager.getRingtone(ctx, Settings.System.DEFAULT_RINGTONE_URI)
            r?.apply {
                audioAttributes = attrs
                // Looping needs API 28. Below that the ringtone plays once while the vibration
                // keeps repeating.
                if (Build.VERSION.SDK_INT >= 28) isLooping = true
                // A failed play is swallowed, so the vibration below still starts.
                try { play() } catch (_: Throwable) {}
            }
            ringtone = r
        }

        // Vibration runs in both normal and vibrate modes.
        if (am.ringerMode != AudioManager.RINGER_MODE_SILENT) {
            vibrator = if (Build.VERSION.SDK_INT >= 31) {
                ctx.getSystemService(VibratorManager::class.java).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                ctx.getSystemService(Vibrator::class.java)
            }
            // Waits 0 ms, vibrates 800 ms, then pauses 800 ms. Repeat index 0 loops the whole
            // pattern until cancel.
            val pattern = VibrationEffect.createWaveform(longArrayOf(0, 800, 800), 0)
            vibrator?.vibrate(pattern, attrs)
        }
    }

    /**
     * Every field is nullable and checked, so stop also works when nothing is playing, as happens
     * on the first start.
     */
    fun stop() {
        try {
            ringtone?.stop()
        } catch (_: Throwable) {
        }
        ringtone = null
        vibrator?.cancel()
        vibrator = null
    }
}
