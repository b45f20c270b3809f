/*
 * Runs MainActivity's contacts screen against a stub server and a three-entry address book in
 * which two numbers are signed up. One test covers the registered and invite sections with their
 * counts, search by name or digits, placing a call, the SMS invite, the battery-exemption request
 * and a failed refresh. The other covers a denied contacts permission, the app-settings link,
 * reloading on resume once access is granted, and the full-screen-intent card. started() drains
 * Robolectric's record of launched activities, so each single() sees only the launches since the
 * last call.
 */
package ir.jaldenia.piva.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import ir.jaldenia.piva.TestSupport
import ir.jaldenia.piva.TestSupport.has
import ir.jaldenia.piva.TestSupport.waitText
import ir.jaldenia.piva.call.CallManager
import ir.jaldenia.piva.data.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall screen, so the whole list is composed.
@Config(qualifiers = "h1600dp")
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val server = TestSupport.server()
    private val shadowApp = shadowOf(TestSupport.app)

    @After
    fun tearDown() = server.stop()


    /** The activities started so far, oldest first. */
    private fun started() = generateSequence { shadowApp.nextStartedActivity }.toList()

    /**
     * Signs up the first two contacts' numbers and the user's own, whose token becomes the login;
     * the third contact stays unregistered, so two rows land under registered and one under
     * invite.
     */
    private fun signedInWithAddressBook() {
        TestSupport.signUp("+989121112222")
        TestSupport.signUp("+989123334444")
        Prefs.token = TestSupport.signUp("+989125556666")
        // Spaces and Persian digits here must still match the +98 form the server holds.
        TestSupport.addressBook("Sara" to "0912 111 2222", "Reza" to "۰۹۱۲ ۳۳۳ ۴۴۴۴", "Ali" to "09127778888")
    }

    @Test
    fun sectionsSearchInviteAndServerError() {
        signedInWithAddressBook()
        TestSupport.grant()
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitText("مخاطبان در Piva (۲)")
        assertTrue(rule.has("دعوت به Piva (۱)") && rule.has("Sara") && rule.has("Reza") && rule.has("Ali"))
        // The battery exemption is asked for once by itself.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started().single().action)

        val search = rule.onNode(hasSetTextAction())
        search.performTextReplacement("sar")
        rule.waitText("مخاطبان در Piva (۱)")
        assertTrue(rule.has("دعوت به Piva (۰)") && rule.has("Sara") && !rule.has("Reza"))
        // Sara's call button (the one button without a label) places the call and opens the call screen.
        rule.onNode(hasClickAction() and !hasSetTextAction() and !hasText("", substring = true)).performClick()
        assertEquals(CallActivity::class.java.name, started().single().component!!.className)
        // The call must first target the first contact's number and then end back at IDLE, since
        // that contact never connects.
        TestSupport.waitFor { CallManager.state.value.peer == "+989121112222" }
        TestSupport.waitFor { CallManager.state.value.phase == CallManager.Phase.IDLE }
        // A digit search matches the second contact by number, not by name.
        search.performTextReplacement("۳۳۳")
        rule.waitText("Reza")
        assertFalse(rule.has("Sara"))
        // Clearing the search restores the third contact's invite row for the tap below.
        search.performTextReplacement("")

        rule.onNodeWithText("دعوت").performClick()
        val sms = started().single()
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        // The SMS goes to the unregistered number in +98 form, though the address book stores it
        // starting with 0912.
        assertEquals("smsto:+989127778888", sms.dataString)
        assertTrue(sms.getStringExtra("sms_body")!!.contains("Piva"))

        rule.onNodeWithText("تنظیم").performClick()
        // This card's button sends the same request the app made by itself at launch.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started().single().action)

        server.stop()
        rule.onNodeWithText("بازخوانی").performClick()
        rule.waitText("ارتباط با سرور برقرار نشد")
        // The error shows, but the list loaded earlier stays.
        assertTrue(rule.has("مخاطبان در Piva (۲)") && rule.has("Sara"))
    }

    @Test
    fun contactsAndFullScreenCardsOpenTheirSettings() {
        signedInWithAddressBook()
        // Everything except READ_CONTACTS, so the contacts card shows and the permission request
        // is launched.
        TestSupport.grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitText("دسترسی به مخاطبان")
        // The system answers the permission dialog with a denial.
        scenario.onActivity {
            val ask = shadowOf(it).nextStartedActivityForResult.intent
            val names = ask.getStringArrayExtra(PERMISSION_NAMES)!!
            // The reply mimics the system's: the names that were asked for and a DENIED result for
            // each, under the platform's extra keys.
            shadowOf(it).receiveResult(ask, Activity.RESULT_OK, Intent().putExtra(PERMISSION_NAMES, names)
                .putExtra(PERMISSION_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_DENIED }))
        }
        rule.waitText("مخاطبان در Piva (۰)")
        // Discards the launches so far, so the check below sees only the settings intent.
        started()
        rule.onNodeWithText("تنظیمات برنامه").performClick()
        val settings = started().single()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:ir.jaldenia.piva", settings.dataString)
        // Contacts access granted in settings: coming back loads the list by itself.
        TestSupport.grant(Manifest.permission.READ_CONTACTS)
        // Going back to STARTED and then to RESUMED gives the resume that the screen reloads on.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.waitText("مخاطبان در Piva (۲)")
        assertFalse(rule.has("دسترسی به مخاطبان"))
        rule.onNodeWithText("تنظیمات").performClick()
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, started().single().action)
    }

    private companion object {
        const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }
}
