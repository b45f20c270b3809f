/*
 * Draws an outlined button labelled with the Persian word for invite. Tapping it runs an
 * InviteAction for the one contact this instance was built with.
 */
package ir.jaldenia.piva.ui

import android.content.Context
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ir.jaldenia.piva.data.Contact

internal class InviteButtonContent(private val ctx: Context, private val c: Contact) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        OutlinedButton(
            onClick = InviteAction(ctx, c),
            content = { Text("دعوت") }
        )
    }
}
