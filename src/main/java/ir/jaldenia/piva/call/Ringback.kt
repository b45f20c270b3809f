package ir.jaldenia.piva.call

import android.media.AudioManager
import android.media.ToneGenerator

/**
 * تون «بوق» برای طرفی که تماس را شروع کرده و منتظر پاسخ است.
 * روی STREAM_VOICE_CALL پخش می‌شود.
 */
object Ringback {
    private var tone: ToneGenerator? = null

    fun start() {
        if (tone != null) return
        // If construction fails, tone stays null and nothing plays. The next start then tries
        // again.
        tone = try {
            ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70)
        } catch (_: Throwable) {
            null
        }
        tone?.startTone(ToneGenerator.TONE_SUP_RINGTONE)
    }

    fun stop() {
        tone?.stopTone()
        tone?.release()
        tone = null
    }
}
