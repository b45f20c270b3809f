package ir.jaldenia.piva.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import ir.jaldenia.piva.data.Contact

internal class CallAction(
    private val ctx: Context,
    private val c: Contact,
    private val micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingCall: MutableState<Contact?>
) : () -> Unit {
    /**
     * Places the call at once if microphone permission is held; otherwise asks for it and leaves
     * the call pending.
     */
    override fun invoke() {
        if (ctx.granted(Manifest.permission.RECORD_AUDIO)) {
            ctx.placeCall(c)
        } else {
            // Remember the contact so the call can be placed once the microphone permission is granted.
            pendingCall.value = c
            micLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}
