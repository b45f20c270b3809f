/*
 * Turns the device address book into a de-duplicated, name-sorted list of contacts keyed by E.164
 * phone, running every number through Phone.normalize. nameFor answers a lookup by loading and
 * scanning that whole list again.
 */
package ir.jaldenia.piva.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract.CommonDataKinds
import androidx.core.content.ContextCompat

/** Reads the address book. */
object ContactsRepo {

    /** One Contact a phone, ordered by name; empty without the contacts permission. */
    fun load(ctx: Context): List<Contact> {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return emptyList()
        }
        // Keyed by the normalized phone, so when several rows share a number, the first row read
        // keeps it and later names are dropped.
        val byPhone = LinkedHashMap<String, Contact>()
        ctx.contentResolver.query(
            CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.NUMBER),
            null, null, null
        )?.use { c ->
            while (c.moveToNext()) {
                // Column 0 is DISPLAY_NAME and column 1 is NUMBER, by the projection's order. Rows
                // with no number, or one that normalize rejects, are skipped.
                val phone = c.getString(1)?.let { Phone.normalize(it) } ?: continue
                byPhone.getOrPut(phone) { Contact(c.getString(0) ?: Phone.pretty(phone), phone) }
            }
        }
        // The sort ignores case, and names that compare equal keep query order because sortedBy is
        // stable.
        return byPhone.values.sortedBy { it.name.lowercase() }
    }

    /** The address-book name for this E.164 phone, or null. */
    fun nameFor(ctx: Context, phone: String): String? = load(ctx).firstOrNull { it.phone == phone }?.name
}
