/*
 * Maps a contact to its phone with a "p" prefix, so 0912 becomes "p0912".
 */
package ir.jaldenia.piva.ui

import ir.jaldenia.piva.data.Contact

internal class PhoneKeySelector : (Contact) -> String {
    override fun invoke(contact: Contact): String {
        return "p${contact.phone}"
    }
}
