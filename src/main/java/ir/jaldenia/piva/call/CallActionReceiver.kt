/*
 * Turns taps on the decline and hang-up buttons of call notifications into CallManager calls: the
 * broadcast's action picks decline() or hangup(), and any other action is ignored.
 */
package ir.jaldenia.piva.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** دکمه‌های «رد» و «قطع» در اعلان‌های تماس. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_DECLINE -> CallManager.decline()
            ACTION_HANGUP -> CallManager.hangup()
        }
    }

    companion object {
        const val ACTION_DECLINE = "ir.jaldenia.piva.DECLINE"
        const val ACTION_HANGUP = "ir.jaldenia.piva.HANGUP"
    }
}
