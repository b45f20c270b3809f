/*
 * Parses loosely written phone numbers into E.164. latinDigits maps Persian and Arabic-Indic
 * digits first, then normalize checks the characters and picks a country prefix. pretty normalizes
 * again and slices fixed positions to show Iranian mobiles.
 */
package ir.jaldenia.piva.data

/** Phone numbers as people and address books write them, and their E.164 form. */
object Phone {
    private val IRAN_MOBILE = Regex("""\+989\d{9}""")

    /** Persian and Arabic-Indic digits to 0–9; everything else is kept. */
    fun latinDigits(s: String): String = s.map {
        when (it) {
            in '\u06F0'..'\u06F9' -> '0' + (it - '\u06F0')
            in '\u0660'..'\u0669' -> '0' + (it - '\u0660')
            else -> it
        }
    }.joinToString("")

    /**
     * E.164 form of [s]: 09123456789, 9123456789, +98 912 345 6789 and 0098… all give +989123456789;
     * an international number with + or 00 stays as it is. Null when it cannot be a phone number.
     */
    fun normalize(s: String): String? {
        val t = latinDigits(s).trim()
        // Only digits, spaces, dashes, brackets, dots and a leading + pass this check, so "+98 912
        // x" gives null.
        if (t.isEmpty() || t.withIndex().any { (i, c) -> !c.isDigit() && c !in " -()." && !(c == '+' && i == 0) }) return null
        val d = t.filter { it.isDigit() }
        val intl = when {
            t[0] == '+' -> d
            // The 00 case must come before the single-0 case, or 0044… would become +98044….
            d.startsWith("00") -> d.drop(2)
            d.startsWith("0") -> "98" + d.drop(1)
            d.length == 10 && d[0] == '9' -> "98$d"
            else -> return null
        }
        // Example: "0912-345-6789" gives d = 09123456789 and intl = 989123456789 (12 digits), so
        // the result is +989123456789. A lone "+" gives an empty intl and null, because the length
        // test runs before intl[0].
        return if (intl.length in 8..15 && intl[0] != '0') "+$intl" else null
    }

    fun isIranMobile(e164: String): Boolean = IRAN_MOBILE.matches(e164)

    /** A number that reads as an Iranian mobile, as 0912 345 6789; anything else unchanged. */
    fun pretty(phone: String): String {
        val e = normalize(phone)?.takeIf(::isIranMobile) ?: return phone
        // For +989123456789, indices 3–5 hold 912, indices 6–8 hold 345, and the rest is 6789.
        return "0${e.substring(3, 6)} ${e.substring(6, 9)} ${e.substring(9)}"
    }
}
