/*
 * Runs one audio call at a time over WebRTC, driven by UI verbs and by signaling messages, all
 * launched onto the same single-thread scope so their blocks never run at once. Every change
 * publishes a new CallUi to a StateFlow that the UI observes. Any block that suspends re-checks
 * the callId afterwards, because another block may have ended or replaced the call meanwhile. The
 * peer connection, audio track, pending offer and two ICE buffers are shared per-call state:
 * createPeer builds it, and releasePeer wipes it during finish, before the phase moves to ENDED
 * and a delayed reset returns it to IDLE.
 */
package ir.jaldenia.piva.call

import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log
import ir.jaldenia.piva.PivaApp
import ir.jaldenia.piva.data.ContactsRepo
import ir.jaldenia.piva.data.Phone
import ir.jaldenia.piva.net.Api
import ir.jaldenia.piva.net.Signaling
import ir.jaldenia.piva.ui.CallActivity
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Owns the WebRTC peer connection and the call state machine. Singleton living in the
 * process — the UI (Activity/Fragment) only observes [state] and calls the verbs.
 *
 * Serialization: all lifecycle work (signaling messages, SDP, local API calls) runs on a
 * single background executor ([scope]).
 *
 * Call flow:
 *   caller : idle → [call] → API fetch ICE → createOffer → send "call"
 *            ← "ringing" → outgoing ringback … ← "answer" → connecting → (PC CONNECTED) active
 *   callee : ← "incoming" → incoming ringtone + screen → [accept] → API fetch ICE →
 *            setRemoteDescription → createAnswer → send "answer" → active
 */
object CallManager {
    private const val TAG = "PivaCall"

    /**
     * Immutable snapshot of the call for the UI; every change goes through a new instance or copy,
     * and because it is a data class, a copy with identical fields is not re-emitted by the
     * StateFlow.
     */
    data class CallUi(
        val phase: Phase = Phase.IDLE,
        val callId: String? = null,
        val peer: String = "",            // the other party's phone
        val peerName: String? = null,
        val ringing: Boolean = false,     // outgoing: far end is ringing
        val startedAt: Long = 0L,         // elapsedRealtime when media confirmed up
        val muted: Boolean = false,
        val speaker: Boolean = false,
        val endReason: String? = null
    ) {
        /**
         * Falls back to the formatted phone number when no contact name was found, so it is never
         * null.
         */
        val displayName: String get() = peerName ?: Phone.pretty(peer)
        /**
         * INCOMING and ENDED are excluded: a ringing incoming call only counts once accept moves
         * it to CONNECTING.
         */
        val inCall: Boolean get() = phase == Phase.OUTGOING || phase == Phase.CONNECTING || phase == Phase.ACTIVE
    }

    /**
     * Caller path is IDLE → OUTGOING → CONNECTING → ACTIVE; callee path is IDLE → INCOMING →
     * CONNECTING → ACTIVE. finish moves any phase to ENDED, and the reset job then moves ENDED
     * back to IDLE.
     */
    enum class Phase { IDLE, OUTGOING, INCOMING, CONNECTING, ACTIVE, ENDED }

    /**
     * One thread means the plain vars below need no locks, but a block that suspends lets others
     * run before it resumes. SupervisorJob keeps one failing launch from cancelling the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Executors.newSingleThreadExecutor().asCoroutineDispatcher())

    private val _state = MutableStateFlow(CallUi())
    val state: StateFlow<CallUi> = _state

    /**
     * Created lazily on the first call and kept for the process; releasePeer disposes only
     * per-call objects, never this.
     */
    private var factory: PeerConnectionFactory? = null
    internal var pc: PeerConnection? = null
    internal var audioTrack: AudioTrack? = null
    private var audioSource: AudioSource? = null

    // Queued while we don't yet have a remote description
    internal var remoteDescriptionSet = false
    /**
     * Holds remote candidates that arrive while the callee is still ringing (pc is null) or before
     * setRemoteDescription completes. drainRemoteIce applies them.
     */
    private val remoteIce = mutableListOf<IceCandidate>()
    // Local candidates are buffered until the first SDP has gone out.
    internal var canSendIce = false
    /**
     * Stored already in wire format, ready for sendIce.
     */
    internal val localIce = mutableListOf<JSONObject>()

    init {
        // Runs when the object is first accessed. Each message is relaunched on scope so that
        // signaling handling is serialized with the verbs.
        Signaling.onMessage = { msg -> scope.launch { onSignal(msg) } }
    }

    // Callee's SDP offer while ringing (set in onSignal, used by accept)
    internal var pendingOffer: String? = null

    // Pending return to IDLE after a call has ended.
    internal var resetJob: Job? = null

    // ---- verbs ----

    fun startCall(peer: String, name: String?): Job = scope.launch {
        // Ignored unless idle or on the end screen, so a second tap during a call does nothing.
        // The pending reset from the previous call is discarded.
        if (_state.value.phase != Phase.IDLE && _state.value.phase != Phase.ENDED) return@launch
        resetJob?.cancel()
        // A fresh id tags every message of this call; onSignal ignores messages carrying any other
        // id.
        val callId = UUID.randomUUID().toString()
        _state.value = CallUi(phase = Phase.OUTGOING, callId = callId, peer = peer, peerName = name)
        SignalingService.update(ctx, true)
        try {
            val ice = Api.iceServers()
            // The fetch suspends, so by now this call may have been replaced, reset or ended.
            if (dropped(callId)) return@launch
            // Throws if the connection cannot be created; the catch below turns that into
            // finish("error").
            createPeer(ice, callId)
            // Setting the local offer starts ICE gathering. canSendIce is still false, so early
            // candidates land in localIce.
            val offer = pc!!.awaitCreate(true)
            pc!!.awaitSetLocal(offer)
            // Checked again because both SDP awaits suspend, and a hangup during them would
            // already have run finish and disposed pc.
            if (dropped(callId)) return@launch
            val sent = Signaling.send(
                JSONObject().put("type", "call").put("to", peer).put("callId", callId)
                    .put("sdp", offer.description)
            )
            // If the offer never left, the far end knows nothing of the call, so it ends locally
            // with no hangup message.
            if (!sent) {
                finish("no_connection")
                return@launch
            }
            // Candidates go out only after the offer, so the peer sees the call before any ice for
            // its callId. Later candidates bypass the buffer.
            canSendIce = true
            flushLocalIce(callId)
            AudioRouting.start(ctx)
        } catch (e: Exception) {
            Log.e(TAG, "startCall", e)
            // Any failure in the ICE fetch, peer creation or SDP steps ends the call with reason
            // "error".
            finish("error")
        }
    }

    fun accept(): Job = scope.launch {
        val s = _state.value
        val offer = pendingOffer
        // pendingOffer is cleared by releasePeer, so an incoming call that has already ended
        // cannot be accepted.
        if (s.phase != Phase.INCOMING || offer == null) return@launch
        // Non-null here because the INCOMING state is always built with the callId read from the
        // message.
        val callId = s.callId!!
        Ringer.stop()
        Notifications.cancelIncoming(ctx)
        // Switching phase before the ICE fetch suspends makes a repeated accept fail the INCOMING
        // check and return.
        _state.value = s.copy(phase = Phase.CONNECTING)
        SignalingService.update(ctx, true)
        try {
            val ice = Api.iceServers()
            if (dropped(callId)) return@launch
            createPeer(ice, callId)
            // The caller's offer must be applied before an answer can be created. Setting the flag
            // afterwards lets later "ice" messages go straight to pc.
            pc!!.awaitSetRemote(SessionDescription(SessionDescription.Type.OFFER, offer))
            remoteDescriptionSet = true
            val answer = pc!!.awaitCreate(false)
            pc!!.awaitSetLocal(answer)
            if (dropped(callId)) return@launch
            Signaling.send(
                JSONObject().put("type", "answer").put("callId", callId).put("sdp", answer.description)
            )
            canSendIce = true
            flushLocalIce(callId)
            // Applies candidates that were buffered while the phone was ringing and while the SDP
            // steps ran.
            drainRemoteIce()
            AudioRouting.start(ctx)
        } catch (e: Exception) {
            Log.e(TAG, "accept", e)
            // The caller is waiting for an answer, so it is told explicitly that the attempt
            // failed.
            Signaling.send(JSONObject().put("type", "hangup").put("callId", callId))
            finish("error")
        }
    }

    /**
     * Only a ringing incoming call can be declined; the reject message carries its callId and the
     * end reason is "declined".
     */
    fun decline(): Job = scope.launch {
        val s = _state.value
        if (s.phase != Phase.INCOMING) return@launch
        Signaling.send(JSONObject().put("type", "reject").put("callId", s.callId))
        finish("declined")
    }

    fun hangup(): Job = scope.launch {
        val s = _state.value
        // INCOMING behaves like decline; the three live phases send hangup with reason "local".
        // IDLE and ENDED do nothing, so repeated taps are harmless.
        when (s.phase) {
            Phase.INCOMING -> {
                Signaling.send(JSONObject().put("type", "reject").put("callId", s.callId))
                finish("declined")
            }
            Phase.OUTGOING, Phase.CONNECTING, Phase.ACTIVE -> {
                Signaling.send(JSONObject().put("type", "hangup").put("callId", s.callId))
                finish("local")
            }
            else -> {}
        }
    }

    fun toggleMute(): Job = scope.launch {
        val muted = _state.value.muted
        // The old flag becomes the enabled value: muted=false gives setEnabled(false), and the
        // state becomes muted=true. With no track yet, only the flag flips, and createPeer applies
        // it later.
        audioTrack?.setEnabled(muted)
        _state.value = _state.value.copy(muted = !muted)
    }

    fun toggleSpeaker(): Job = scope.launch {
        val on = !_state.value.speaker
        // The flag mirrors what was requested; the routing call's result is not read back.
        AudioRouting.setSpeaker(ctx, on)
        _state.value = _state.value.copy(speaker = on)
    }

    // Handles one message from the signaling channel; runs on [scope].
    internal suspend fun onSignal(msg: JSONObject) {
        val type = msg.optString("type")
        val callId = msg.optString("callId")
        val s = _state.value

        when (type) {
            "incoming" -> {
                if (s.callId == callId) return  // duplicate delivery
                if (s.phase != Phase.IDLE && s.phase != Phase.ENDED) {
                    // Already handling a call — tell the server we're busy
                    Signaling.send(JSONObject().put("type", "reject").put("callId", callId))
                    return
                }
                // Drops the pending reset of the previous call before this call takes over the
                // state.
                resetJob?.cancel()
                releasePeer()  // safe: phase IDLE/ENDED means no live call object uses the PC
                // getString throws if "from" or "sdp" is missing, which leaves onSignal before any
                // state changes.
                val from = msg.getString("from")
                pendingOffer = msg.getString("sdp")
                _state.value = CallUi(
                    phase = Phase.INCOMING, callId = callId, peer = from,
                    peerName = ContactsRepo.nameFor(ctx, from)
                )
                Ringer.start(ctx)
                Notifications.showIncoming(ctx, _state.value)
                // The call screen is opened directly only while the app is in the foreground;
                // otherwise only the notification from showIncoming is posted.
                if (PivaApp.inForeground) {
                    ctx.startActivity(
                        Intent(ctx, CallActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
            "ringing" -> if (s.callId == callId && s.phase == Phase.OUTGOING) {
                // Only the current outgoing call reacts; a late "ringing" after the answer (phase
                // CONNECTING) is ignored.
                _state.value = s.copy(ringing = true)
                Ringback.start()
            }
            "answer" -> if (s.callId == callId && s.phase == Phase.OUTGOING) {
                Ringback.stop()
                // CONNECTING only; ACTIVE is set by onConnectionChange once media is actually up.
                _state.value = s.copy(phase = Phase.CONNECTING)
                try {
                    pc?.awaitSetRemote(SessionDescription(SessionDescription.Type.ANSWER, msg.getString("sdp")))
                    remoteDescriptionSet = true
                    drainRemoteIce()
                } catch (e: Exception) {
                    Log.e(TAG, "answer", e)
                    Signaling.send(JSONObject().put("type", "hangup").put("callId", callId))
                    finish("error")
                }
            }
            "ice" -> if (s.callId == callId) {
                // optInt gives 0 when sdpMLineIndex is missing; the candidate string itself is
                // required.
                val c = msg.getJSONObject("candidate")
                val cand = IceCandidate(c.optString("sdpMid"), c.optInt("sdpMLineIndex"), c.getString("candidate"))
                // WebRTC only accepts remote candidates after a remote description is set, so
                // until then they wait in remoteIce.
                if (pc == null || !remoteDescriptionSet) remoteIce.add(cand) else pc!!.addIceCandidate(cand)
            }
            "hangup" -> if (s.callId == callId) {
                // The reason defaults to "hangup". A caller hanging up while we are still ringing
                // is recorded as a missed call.
                val reason = msg.optString("reason", "hangup")
                if (s.phase == Phase.INCOMING) Notifications.showMissed(ctx, s)
                finish(reason)
            }
            "unavailable" -> if (s.callId == callId) finish(msg.optString("reason", "unavailable"))
        }
    }

    /**
     * True once the state no longer holds [callId] as a live call: another call or IDLE has
     * replaced it, or it has ended (ENDED keeps the callId).
     */
    private fun dropped(callId: String) = _state.value.callId != callId || _state.value.phase == Phase.ENDED

    /**
     * Wraps one candidate in the signaling envelope; the send result is not checked.
     */
    internal fun sendIce(callId: String, candidate: JSONObject) {
        Signaling.send(JSONObject().put("type", "ice").put("callId", callId).put("candidate", candidate))
    }

    /**
     * Sends in gathering order, then empties the buffer.
     */
    internal fun flushLocalIce(callId: String) {
        localIce.forEach { sendIce(callId, it) }
        localIce.clear()
    }

    internal fun drainRemoteIce() {
        // Without a peer connection the buffer is left intact for a later drain.
        pc ?: return
        remoteIce.forEach { pc!!.addIceCandidate(it) }
        remoteIce.clear()
    }

    // ---- setup ----

    internal val ctx: PivaApp get() = PivaApp.instance

    private fun factory(): PeerConnectionFactory {
        factory?.let { return it }
        // Global WebRTC initialization, reached only while factory is still null.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions()
        )
        // Hardware echo cancellation and noise suppression are requested only on API 29 (Android
        // 10) and above.
        val adm = JavaAudioDeviceModule.builder(ctx)
            .setUseHardwareAcousticEchoCanceler(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            .setUseHardwareNoiseSuppressor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            .createAudioDeviceModule()
        return PeerConnectionFactory.builder().setAudioDeviceModule(adm).createPeerConnectionFactory()
            .also { factory = it }
    }

    /**
     * callId is captured by the observer, so callbacks from a connection belonging to an earlier
     * call are dropped once the state holds another id.
     */
    internal fun createPeer(ice: List<PeerConnection.IceServer>, callId: String) {
        val f = factory()
        val cfg = PeerConnection.RTCConfiguration(ice).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Continual gathering keeps producing candidates after the initial gathering, for
            // example on a network change, and each is sent through onIceCandidate.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        pc = f.createPeerConnection(cfg, object : PeerConnection.Observer {
            override fun onIceCandidate(c: IceCandidate) {
                // Callbacks arrive on a WebRTC thread; relaunching on scope keeps access to
                // canSendIce and localIce serialized.
                scope.launch {
                    if (_state.value.callId != callId) return@launch
                    val json = JSONObject()
                        .put("sdpMid", c.sdpMid)
                        .put("sdpMLineIndex", c.sdpMLineIndex)
                        .put("candidate", c.sdp)
                    if (canSendIce) sendIce(callId, json) else localIce.add(json)
                }
            }

            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                scope.launch {
                    val s = _state.value
                    if (s.callId != callId) return@launch
                    when (newState) {
                        // CONNECTED can fire again after a reconnect; the phase check keeps
                        // startedAt from being reset.
                        PeerConnection.PeerConnectionState.CONNECTED -> if (s.phase != Phase.ACTIVE) {
                            _state.value = s.copy(phase = Phase.ACTIVE, startedAt = SystemClock.elapsedRealtime())
                            SignalingService.update(ctx, true)
                        }
                        // A failed connection ends the call here and tells the peer, since no
                        // further media can flow.
                        PeerConnection.PeerConnectionState.FAILED -> {
                            Signaling.send(JSONObject().put("type", "hangup").put("callId", callId))
                            finish("failed")
                        }
                        else -> {}
                    }
                }
            }

            override fun onSignalingChange(s: PeerConnection.SignalingState) {}
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
            override fun onAddStream(stream: MediaStream) {}
            override fun onRemoveStream(stream: MediaStream) {}
            override fun onDataChannel(channel: DataChannel) {}
            override fun onRenegotiationNeeded() {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        }) ?: throw IllegalStateException("could not create PeerConnection")

        // Default constraints are used; the track starts enabled unless the user muted before the
        // peer existed, and it is attached under stream id "piva".
        val source = f.createAudioSource(MediaConstraints())
        audioTrack = f.createAudioTrack("piva-audio", source).also {
            it.setEnabled(!_state.value.muted)
            pc!!.addTrack(it, listOf("piva"))
        }
        audioSource = source
    }

    private fun releasePeer() {
        // The connection is disposed before the track and source it was using.
        pc?.dispose(); pc = null
        audioTrack?.dispose(); audioTrack = null
        audioSource?.dispose(); audioSource = null
        // Resetting the offer, flags and both buffers keeps candidates or SDP from one call from
        // leaking into the next.
        pendingOffer = null
        remoteDescriptionSet = false
        remoteIce.clear()
        canSendIce = false
        localIce.clear()
    }

    internal fun finish(reason: String) {
        // The snapshot is taken before teardown so the ENDED state still carries callId, peer and
        // name.
        val snapshot = _state.value
        // Ringing, ringback and the incoming notification are stopped whatever the phase, so every
        // exit path shares one teardown.
        Ringer.stop()
        Ringback.stop()
        Notifications.cancelIncoming(ctx)
        releasePeer()
        AudioRouting.stop(ctx)
        // Keep callId/peer for the end screen, then fall back to IDLE shortly after.
        _state.value = snapshot.copy(phase = Phase.ENDED, endReason = reason)
        SignalingService.update(ctx, false)
        Log.i(TAG, "call ${snapshot.callId} ended: $reason")
        // After 1800 ms the state returns to IDLE only if it is still ENDED. A new call started
        // meanwhile has a different phase and is left alone.
        resetJob = scope.launch {
            delay(1800)
            if (_state.value.phase == Phase.ENDED) _state.value = CallUi()
        }
    }

    // ---- WebRTC helpers ----

    internal suspend fun PeerConnection.awaitCreate(offer: Boolean): SessionDescription =
        suspendCancellableCoroutine { cont ->
            val constraints = MediaConstraints().apply {
                // Asks for the offer or answer to include receiving audio.
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            }
            val obs = object : SdpObserver {
                // Bridges the callback API to a suspend call; a failure resumes with
                // IllegalStateException, which each caller catches.
                override fun onCreateSuccess(sdp: SessionDescription) = cont.resume(sdp)
                override fun onCreateFailure(e: String?) = cont.resumeWithException(IllegalStateException(e))
                override fun onSetSuccess() {}
                override fun onSetFailure(e: String?) {}
            }
            if (offer) createOffer(obs, constraints) else createAnswer(obs, constraints)
        }

    private suspend fun PeerConnection.awaitSet(local: Boolean, sdp: SessionDescription) =
        suspendCancellableCoroutine<Unit> { cont ->
            val obs = object : SdpObserver {
                // Same bridge for applying a description: success resumes with Unit, failure
                // throws IllegalStateException.
                override fun onSetSuccess() = cont.resume(Unit)
                override fun onSetFailure(e: String?) = cont.resumeWithException(IllegalStateException(e))
                override fun onCreateSuccess(sdp: SessionDescription?) {}
                override fun onCreateFailure(e: String?) {}
            }
            if (local) setLocalDescription(obs, sdp) else setRemoteDescription(obs, sdp)
        }

    /**
     * Local and remote variants differ only in which setter awaitSet calls.
     */
    internal suspend fun PeerConnection.awaitSetLocal(sdp: SessionDescription) = awaitSet(true, sdp)
    internal suspend fun PeerConnection.awaitSetRemote(sdp: SessionDescription) = awaitSet(false, sdp)
}
