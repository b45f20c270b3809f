/*
 * Checks that Signaling retries a dropped socket after a doubling delay and reconnects at once on
 * a new network. Each delay is read from the main looper's next scheduled task after the stub
 * server stops. A server restarted on the same port is then reached through the network-available
 * callbacks.
 */
package ir.jaldenia.piva.net

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import ir.jaldenia.piva.TestSupport
import ir.jaldenia.piva.call.SignalingService
import ir.jaldenia.piva.data.Prefs
import ir.jaldenia.piva.server.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignalingTest {
    /**
     * Holds every server started, so tearDown also stops the one restarted mid-test.
     */
    private val servers = mutableListOf(TestSupport.server())
    private val looper = shadowOf(Looper.getMainLooper())

    @After
    fun tearDown() {
        Signaling.stop()
        servers.forEach { it.stop() }
    }

    private fun retryIn(): Long {
        TestSupport.waitFor { Signaling.status.value == Signaling.Status.DISCONNECTED }
        // Milliseconds from now to the earliest task queued on the main looper, taken as the
        // pending retry.
        return looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
    }

    @Test
    fun droppedSocketRetriesWithBackoffAndAtOnceOnANewNetwork() {
        Prefs.token = TestSupport.signUp("+989121112222")
        Robolectric.buildService(SignalingService::class.java, Intent()).create().startCommand(0, 1)
        TestSupport.waitFor { Signaling.status.value == Signaling.Status.CONNECTED }
        val port = servers[0].port

        servers[0].stop()
        assertEquals(1000, retryIn())
        looper.idleFor(Duration.ofSeconds(1))
        // After one second the 1000 ms retry runs, fails and schedules the next one at 2000 ms.
        assertEquals(2000, retryIn())

        // The server is back (it forgot the old login); a new network reconnects without waiting.
        servers += StubServer(port).start()
        Prefs.token = TestSupport.signUp("+989121112222")
        val cm = TestSupport.app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(2)) }
        TestSupport.waitFor { Signaling.status.value == Signaling.Status.CONNECTED }
    }
}
