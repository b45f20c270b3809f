package ir.jaldenia.piva.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Checks Phone.normalize on local, national, spaced, punctuated and Persian or Arabic-Indic forms
 * of one mobile, on international numbers with + or 00, and on inputs that must give null. It then
 * checks isIranMobile, pretty and latinDigits.
 */
class PhoneTest {
    @Test
    fun normalizeGivesE164() {
        for (s in listOf("09123456789", "9123456789", "+98 912 345 6789", "00989123456789", "0912-345-6789", "(0912) 345 6789", "۰۹۱۲۳۴۵۶۷۸۹", "٠٩١٢٣٤٥٦٧٨٩")) {
            assertEquals(s, "+989123456789", Phone.normalize(s))
        }
        assertEquals("+442079460958", Phone.normalize("+44 20 7946 0958"))
        assertEquals("+442079460958", Phone.normalize("0044 20 7946 0958"))
        for (s in listOf("", "abc", "12345", "+98 912 x", "0", "+")) assertNull(s, Phone.normalize(s))
    }

    @Test
    fun iranMobileAndPretty() {
        assertTrue(Phone.isIranMobile("+989123456789"))
        // One digit short after +989, so the mobile pattern fails.
        assertFalse(Phone.isIranMobile("+98912345678"))
        assertFalse(Phone.isIranMobile("+982112345678"))
        assertEquals("0912 345 6789", Phone.pretty("+989123456789"))
        assertEquals("0912 111 2222", Phone.pretty("۰۹۱۲۱۱۱۲۲۲۲"))
        // This number normalizes to +982112345678, which has no 9 after +98, so pretty returns the
        // input unchanged.
        assertEquals("02112345678", Phone.pretty("02112345678"))
        assertEquals("+442079460958", Phone.pretty("+442079460958"))
        assertEquals("0912 abc 3", Phone.latinDigits("۰۹۱۲ abc ٣"))
    }
}
