package ir.jaldenia.piva.data

import android.Manifest
import ir.jaldenia.piva.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Checks ContactsRepo.load against a four-row address book. It expects an empty list before the
 * contacts permission, then one entry per normalized phone sorted by name, plus one nameFor hit
 * and one miss.
 */
@RunWith(RobolectricTestRunner::class)
class ContactsRepoTest {
    @Test
    fun loadsOneContactAPhoneOrderedByName() {
        // Sara and Sara work share +989121112222, so only the first row, Sara, is kept. abc is not
        // a number and is dropped.
        TestSupport.addressBook("Sara" to "0912 111 2222", "Reza" to "۰۹۱۲ ۳۳۳ ۴۴۴۴", "Sara work" to "+98 912 111 2222", "Nobody" to "abc")
        assertEquals(emptyList<Contact>(), ContactsRepo.load(TestSupport.app))
        TestSupport.grant(Manifest.permission.READ_CONTACTS)
        assertEquals(
            listOf(Contact("Reza", "+989123334444"), Contact("Sara", "+989121112222")),
            ContactsRepo.load(TestSupport.app)
        )
        assertEquals("Reza", ContactsRepo.nameFor(TestSupport.app, "+989123334444"))
        assertNull(ContactsRepo.nameFor(TestSupport.app, "+989125550000"))
    }
}
