/*
 * Runs whole calls end to end in Robolectric. The app's SignalingService connects to a StubServer,
 * a Peer socket plays the other user's signaling, and Remote runs a real WebRTC PeerConnection as
 * the far end. Offers, answers and ICE candidates are therefore produced and checked on both
 * sides. Tests drive CallManager directly or through notifications and CallActivity, then watch
 * CallManager.state with waitFor. setUp and tearDown keep a fixed order because CallManager is
 * shared across tests.
 */
package ir.jaldenia.piva.call

import android.app.Notification.EXTRA_DECLINE_INTENT
import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import ir.jaldenia.piva.TestSupport
import ir.jaldenia.piva.TestSupport.waitFor
import ir.jaldenia.piva.call.CallManager.Phase.*
import ir.jaldenia.piva.call.Notifications.ID_INCOMING
import ir.jaldenia.piva.data.Prefs
import ir.jaldenia.piva.net.Signaling
import ir.jaldenia.piva.ui.CallActivity
import ir.jaldenia.piva.ui.MainActivity
import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.webrtc.*
import org.webrtc.SessionDescription.Type.ANSWER
import org.webrtc.SessionDescription.Type.OFFER

/** Calls through CallManager as the app joins them: its service, the relay and a far end with its own engine. */
@RunWith(RobolectricTestRunner::class)
class CallManagerTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Created at construction, before setUp, so Prefs already points at this server when the app
     * signs in.
     */
    private val server = TestSupport.server()
    private val me = "+989121112222"
    private val app get() = TestSupport.app
    /**
     * Reads the current state on every access, so each assert sees the latest value.
     */
    private val ui get() = CallManager.state.value
    private val remote = Remote()
    private lateinit var peer: TestSupport.Peer
    private lateinit var service: ServiceController<SignalingService>

    @Before
    fun setUp() {
        TestSupport.grant()
        Prefs.token = TestSupport.signUp(me)
        // Robolectric only records service starts, so the service is built and started by hand.
        // The peer joins only once the app's socket is CONNECTED.
        service = Robolectric.buildService(SignalingService::class.java, Intent()).create().startCommand(0, 1)
        waitFor { Signaling.status.value == Signaling.Status.CONNECTED }
        peer = TestSupport.Peer(server, "+989123334444")
    }

    @After
    fun tearDown() {
        // CallManager outlives the test: leave it IDLE for the next one.
        try {
            CallManager.hangup()
            waitFor { ui.phase == IDLE }
        } finally {
            // The far end's engine, the sockets and the server are released even when the hang-up
            // wait fails.
            remote.pc.dispose()
            peer.close()
            service.destroy()
            Signaling.stop()
            server.stop()
        }
    }

    @Test
    fun outgoingCallConnectsTogglesAndHangsUp() {
        val am = app.getSystemService(AudioManager::class.java)
        // Offers a built-in speaker as a communication device, so toggling the speaker has a
        // device to select.
        shadowOf(am).setAvailableCommunicationDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
        CallManager.startCall(peer.phone, "Sara")
        // The relay hands the call to the peer as incoming, with the callId, the caller's phone
        // and the app's offer SDP.
        val incoming = peer.next("incoming")
        val id = incoming.getString("callId")
        assertEquals(me, incoming.getString("from"))
        assertEquals(OUTGOING, ui.phase)
        waitFor { ui.ringing }
        assertEquals(id, ui.callId)

        // Remote turns the app's offer into its answer, after which the app moves to CONNECTING.
        peer.send("answer", id, "sdp" to remote.answer(incoming.getString("sdp")))
        waitFor { ui.phase == CONNECTING }
        // Candidates go both ways before ACTIVE: the app's first candidate goes into Remote, then
        // Remote's goes back through the peer.
        remote.add(peer.next("ice"))
        peer.send("ice", id, "candidate" to remote.candidate())
        waitFor { ui.phase == ACTIVE }
        assertTrue(ui.startedAt > 0)

        // toggleMute and toggleSpeaker return jobs, and waiting on them lets the asserts that
        // follow see their effect.
        CallManager.toggleMute().await()
        assertFalse(CallManager.audioTrack!!.enabled())
        assertTrue(ui.muted)
        CallManager.toggleSpeaker().await()
        assertTrue(ui.speaker)
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, am.communicationDevice?.type)

        CallManager.hangup()
        assertEquals(id, peer.next("hangup").getString("callId"))
        waitFor { ui.phase == ENDED }
        assertEquals("local", ui.endReason)
        // Ending the call also clears the communication device picked for the speaker.
        assertNull(am.communicationDevice)
        // ENDED lasts a while and then turns into IDLE with no further call.
        waitFor { ui.phase == IDLE }
    }

    @Test
    fun incomingCallInForegroundIsAnsweredOnCallScreen() {
        // 0912 333 4444 normalizes to the peer's +989123334444, so the call takes the name Sara
        // from the address book.
        TestSupport.addressBook("Sara" to "0912 333 4444")
        // A started MainActivity makes PivaApp.inForeground true while the call rings.
        ActivityScenario.launch(MainActivity::class.java).use {
            // Drops MainActivity's own launches, so only starts caused by the call are examined.
            shadowOf(app).clearNextStartedActivities()
            ring("in-1")
            assertEquals("Sara", ui.peerName)
            assertEquals("Sara", text(ID_INCOMING, EXTRA_TITLE))
            // Waits for each recorded start in turn and skips any start that is not CallActivity.
            val started = generateSequence { waitFor { shadowOf(app).peekNextStartedActivity() != null }; shadowOf(app).nextStartedActivity }
                .first { it.component?.className == CallActivity::class.java.name }

            ActivityScenario.launch<CallActivity>(started).use {
                // Taps the accept button by its label, which CallButton uses as content
                // description. The app then sends its answer through the relay.
                rule.onNodeWithContentDescription("پاسخ").performClick()
                remote.accept(peer.next("answer").getString("sdp"))
                remote.add(peer.next("ice"))
                // Sent after the answer: the app adds it at once.
                peer.send("ice", "in-1", "candidate" to remote.candidate())
                waitFor { ui.phase == ACTIVE }
                // Answering removes the incoming-call notification.
                assertNull(posted(ID_INCOMING))
            }
        }
    }

    @Test
    fun ringingCallIgnoresDuplicateRejectsSecondCallAndKeepsEarlyIce() {
        // The offer is kept so it can be resent as a duplicate and as a second call.
        val offer = ring("in-2")
        // The caller trickles its candidate before the app has any remote description.
        peer.send("ice", "in-2", "candidate" to remote.candidate())
        peer.send("call", "in-2", "to" to me, "sdp" to offer)
        peer.send("call", "in-3", "to" to me, "sdp" to offer)
        // One socket keeps order: a reject of the duplicate would come first.
        assertEquals("in-3" to "declined", peer.next("hangup").idAndReason())
        // The first call keeps ringing, untouched by both extra messages.
        assertEquals(INCOMING to "in-2", ui.phase to ui.callId)

        CallManager.accept().await()
        remote.accept(peer.next("answer").getString("sdp"))
        remote.add(peer.next("ice"))
        // The only far-end candidate the app ever got is the early one, so reaching ACTIVE needs
        // it to have been kept.
        waitFor { ui.phase == ACTIVE }
    }

    @Test
    fun ringingCallEndsByDeclineOrByCallerHangingUp() {
        ring("in-4")
        // The notification's «رد» button, as the system would deliver it.
        val decline = shadowOf(posted(ID_INCOMING)!!.extras
            .getParcelable(EXTRA_DECLINE_INTENT, PendingIntent::class.java)).savedIntent
        assertEquals(CallActionReceiver::class.java.name, decline.component?.className)
        // onReceive is called directly with the saved intent of the decline action.
        CallActionReceiver().onReceive(app, decline)
        assertEquals("in-4" to "declined", peer.next("hangup").idAndReason())
        waitFor { ui.phase == ENDED }
        assertEquals("declined", ui.endReason)
        // A declined call leaves neither the incoming notification nor a missed-call one.
        assertNull(posted(ID_INCOMING))
        assertNull(posted(MISSED))
        waitFor { ui.phase == IDLE }

        ring("in-5")
        peer.send("hangup", "in-5")
        waitFor { ui.phase == ENDED }
        // When the caller hangs up while the call still rings, a missed-call notification is
        // posted whose text is the call's display name.
        assertEquals("تماس از دست رفته", text(MISSED, EXTRA_TITLE))
        assertEquals(ui.displayName, text(MISSED, EXTRA_TEXT))
        waitFor { ui.phase == IDLE }
    }

    @Test
    fun hangingUpWhileIceServersLoadDropsTheCall() = ServerSocket(0).use { ice ->
        // The ICE list comes from a socket that answers only once the hang-up has ended the call.
        Prefs.server = "http://127.0.0.1:${ice.localPort}"
        val call = CallManager.startCall(peer.phone, "Sara")
        CallManager.hangup()
        waitFor { ui.phase == ENDED }
        answer(ice)
        // The start job finishes only after the late 503. pc being null afterwards shows the late
        // result did not build a connection for the ended call.
        call.await()
        assertEquals(ENDED to "local", ui.phase to ui.endReason)
        assertNull(CallManager.pc)
        waitFor { ui.phase == IDLE }

        ring("in-6")
        // Accepting also asks for ICE servers, on a second connection to the same socket.
        val accept = CallManager.accept()
        CallManager.hangup()
        // Hanging up a call that is being accepted sends hangup with no reason field.
        assertEquals("in-6" to "", peer.next("hangup").idAndReason())
        answer(ice)
        accept.await()
        assertEquals(ENDED to "local", ui.phase to ui.endReason)
        assertNull(CallManager.pc)
        // Audio mode is back to normal once the call is dropped.
        assertEquals(AudioManager.MODE_NORMAL, app.getSystemService(AudioManager::class.java).mode)
    }

    /** Reads one request from [ice] and answers it with an error, so the app falls back to its own list. */
    private fun answer(ice: ServerSocket) = ice.accept().use { s ->
        val lines = s.getInputStream().bufferedReader()
        // Serves exactly one connection. Header lines are read up to the blank line or end of
        // stream, any body is ignored, and the socket closes after the reply.
        while (lines.readLine().orEmpty().isNotEmpty()) {}
        s.getOutputStream().write("HTTP/1.1 503 Busy\r\nContent-Length: 0\r\n\r\n".toByteArray())
    }

    /** The peer calls the app with a real offer; returns once it rings here and the notification is up. */
    private fun ring(id: String): String = remote.offer().also {
        peer.send("call", id, "to" to me, "sdp" to it)
        // Both must hold before returning, so tests can read the notification straight away.
        waitFor { ui.callId == id && posted(ID_INCOMING) != null }
        assertEquals(INCOMING, ui.phase)
    }

    /**
     * getNotification gives null when nothing is posted under that id.
     */
    private fun posted(id: Int) = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
    private fun text(id: Int, key: String) = posted(id)?.extras?.getCharSequence(key)?.toString()
    /**
     * optString gives an empty string when the reason field is absent.
     */
    private fun JSONObject.idAndReason() = getString("callId") to optString("reason")
    /**
     * Blocks up to 10 s for the job and throws a timeout if it is still running.
     */
    private fun Job.await() = runBlocking { withTimeout(10_000) { join() } }

    /** The far end's engine: the stand-in's own PeerConnection, driven step by step. */
    private class Remote {
        /**
         * Filled by onIceCandidate on WebRTC's own thread and drained by candidate().
         */
        private val gathered = LinkedBlockingQueue<IceCandidate>()
        /**
         * No ICE servers are configured, so gathering uses no STUN or TURN server.
         */
        val pc: PeerConnection = PeerConnectionFactory().createPeerConnection(
            PeerConnection.RTCConfiguration(emptyList()),
            listener<PeerConnection.Observer> { name, a -> if (name == "onIceCandidate") gathered.add(a!![0] as IceCandidate) },
        )

        /**
         * Turns one SdpObserver round into a return value. A create success yields its
         * SessionDescription, and a set success, having no arguments, yields Unit and so null. A
         * failure is rethrown as IllegalStateException, and 5 s with no callback fails on the null
         * poll.
         */
        private fun sdp(op: (SdpObserver) -> Unit): SessionDescription? {
            val q = LinkedBlockingQueue<Any>()
            op(listener { name, a -> q.add(if (name.endsWith("Failure")) IllegalStateException("$name: ${a!![0]}") else a?.get(0) ?: Unit) })
            val r = q.poll(5, SECONDS)!!
            if (r is Exception) throw r
            return r as? SessionDescription
        }

        private fun local(offer: Boolean): String {
            val d = sdp { if (offer) pc.createOffer(it, MediaConstraints()) else pc.createAnswer(it, MediaConstraints()) }!!
            sdp { pc.setLocalDescription(it, d) }
            return d.description
        }

        private fun remote(type: SessionDescription.Type, d: String) = sdp { pc.setRemoteDescription(it, SessionDescription(type, d)) }

        fun offer() = local(true)
        /**
         * Sets the app's offer as remote, then creates and sets the local answer and returns its
         * SDP text.
         */
        fun answer(offer: String) = remote(OFFER, offer).let { local(false) }
        fun accept(answer: String) = remote(ANSWER, answer)

        /**
         * Waits up to 5 s for Remote's next gathered candidate and writes it with the same fields
         * add reads from the app's ice messages.
         */
        fun candidate(): JSONObject = gathered.poll(5, SECONDS)!!.let {
            JSONObject().put("sdpMid", it.sdpMid).put("sdpMLineIndex", it.sdpMLineIndex).put("candidate", it.sdp)
        }

        fun add(ice: JSONObject) = ice.getJSONObject("candidate").let {
            // The test fails if addIceCandidate returns false.
            assertTrue(pc.addIceCandidate(IceCandidate(it.getString("sdpMid"), it.getInt("sdpMLineIndex"), it.getString("candidate"))))
        }
    }

    private companion object {
        /** The callback interface [T], handing each call's name and arguments to [f]. */
        inline fun <reified T> listener(crossinline f: (String, Array<Any?>?) -> Unit): T =
            Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a -> f(m.name, a); null } as T

        /**
         * Must equal the id under which Notifications posts missed calls.
         */
        const val MISSED = 3 // Notifications.ID_MISSED is private
    }
}
