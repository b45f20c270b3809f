/*
 * Drives MainActivity's sign-in flow through Compose against a stub server: number, code, the
 * signed-in screen and sign-out, plus the error texts and the link back to edit the number.
 * Signing in must set Prefs.loggedIn and start SignalingService, which the test then creates by
 * hand to check its notification and the CONNECTED status; signing out clears the flag and stops
 * the service. The last test shows that a token the server refuses makes the service stop itself
 * and log out.
 */
package ir.jaldenia.piva.ui

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import ir.jaldenia.piva.TestSupport
import ir.jaldenia.piva.TestSupport.waitText
import ir.jaldenia.piva.call.SignalingService
import ir.jaldenia.piva.data.Prefs
import ir.jaldenia.piva.net.Signaling
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Each test gets its own server, and tearDown stops it even if the test already has.
     */
    private val server = TestSupport.server()

    @After
    fun tearDown() {
        Signaling.stop()
        server.stop()
    }

    /** Types [input] into the one text field, taps [button] and waits for [expect]. */
    private fun submit(input: String, button: String, expect: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(input)
        rule.onNodeWithText(button).performClick()
        rule.waitText(expect)
    }

    @Test
    fun signInWithPersianDigitsThenSignOut() {
        ActivityScenario.launch(MainActivity::class.java)
        // Persian-digit input is accepted and echoed back grouped 4-3-4.
        submit("۰۹۱۲۱۱۱۲۲۲۲", "دریافت کد تایید", "کد ارسال‌شده به ۰۹۱۲ ۱۱۱ ۲۲۲۲ را وارد کنید")
        // 1111 is the only code the stub server accepts.
        submit("1111", "ورود", "خروج")
        assertTrue(Prefs.loggedIn)
        // Robolectric only records the service start, so the intent is read back here and run
        // below.
        val started = shadowOf(TestSupport.app).nextStartedService
        assertEquals(SignalingService::class.java.name, started.component!!.className)

        // The service, run as the system would, connects and tells so in the top bar.
        val service = Robolectric.buildService(SignalingService::class.java, started).create().startCommand(0, 1).get()
        assertEquals("آماده دریافت تماس", shadowOf(shadowOf(service).lastForegroundNotification).contentText)
        rule.waitText("CONNECTED")

        rule.onNodeWithText("خروج").performClick()
        rule.waitText("دریافت کد تایید")
        assertFalse(Prefs.loggedIn)
        assertEquals(SignalingService::class.java.name, shadowOf(TestSupport.app).nextStoppedService.component!!.className)
    }

    @Test
    fun errorTextsAndGoingBack() {
        ActivityScenario.launch(MainActivity::class.java)
        // An invalid number is refused before any request: with the server down this still shows.
        server.stop()
        submit("12345", "دریافت کد تایید", "شماره موبایل معتبر نیست")
        // A well-formed number passes the check and fails only on the request.
        submit("09121112222", "دریافت کد تایید", "ارتباط با سرور برقرار نشد")

        val live = TestSupport.server()
        try {
            rule.onNodeWithText("دریافت کد تایید").performClick()
            rule.waitText("کد تایید")
            // Any code other than 1111 is refused with wrong_code.
            submit("2222", "ورود", "کد تایید اشتباه است")
            assertFalse(Prefs.loggedIn)
            rule.onNodeWithText("اصلاح شماره").performClick()
            rule.waitText("09121112222")
        } finally {
            live.stop()
        }
    }

    @Test
    fun refusedTokenClearsLoginAndStopsService() {
        // The server never issued this token, so the socket upgrade is refused.
        Prefs.token = "not-a-token"
        val service = Robolectric.buildService(SignalingService::class.java, Intent()).create().startCommand(0, 1).get()
        TestSupport.waitFor { shadowOf(service).isStoppedBySelf }
        assertFalse(Prefs.loggedIn)
    }
}
