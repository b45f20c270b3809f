/*
 * Draws a green filled call button for one contact. A tap runs a CallAction built from the same
 * context, contact, microphone permission launcher and pending-call state. That action places the
 * call when audio recording is allowed, and otherwise stores the contact and asks for the
 * permission.
 */
package ir.jaldenia.piva.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.jaldenia.piva.data.Contact

internal class CallButtonContent(
    private val ctx: Context,
    private val c: Contact,
    private val micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingCall: MutableState<Contact?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // CallGreen replaces only the container color, so the other button colors keep their
        // defaults; the icon is the only content.
        FilledIconButton(
            onClick = CallAction(ctx, c, micLauncher, pendingCall),
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = CallGreen
            ),
            content = { Icon(Icons.Default.Call, contentDescription = null) }
        )
    }
}
