/*
 * Lets a button tap call invite with the held context and contact.
 */
package ir.jaldenia.piva.ui

import android.content.Context
import ir.jaldenia.piva.data.Contact

internal class InviteAction(private val ctx: Context, private val c: Contact) : () -> Unit {
    override fun invoke() {
        invite(ctx, c)
    }
}
