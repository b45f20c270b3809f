// Stand-in for the WebRTC engine, whose native code can't load under Robolectric.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

public class PeerConnection {
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onConnectionChange(PeerConnectionState newState);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username, password;

        IceServer(List<String> u, String n, String p) { urls = u; username = n; password = p; }

        public static Builder builder(String url) { return new Builder(Collections.singletonList(url)); }
        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "", password = "";

            Builder(List<String> urls) { this.urls = new ArrayList<>(urls); }
            public Builder setUsername(String u) { username = u; return this; }
            public Builder setPassword(String p) { password = p; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    private final Observer observer;
    private final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-stand-in");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean closed;
    private int offerBy; // who has an offer pending: 0 nobody (stable), 1 local, 2 remote
    private boolean hasLocal, hasRemote, hasRemoteCandidate;
    private PeerConnectionState state = PeerConnectionState.NEW;

    PeerConnection(Observer observer) { this.observer = observer; }

    private void post(Runnable r) {
        // Callbacks run in order on one daemon thread and are dropped once dispose has run; WebRTC
        // calls observers on its own signaling thread.
        callbacks.execute(() -> { if (!closed) r.run(); });
    }

    /**
     * Every description is this fixed audio SDP with a random session id, and no SDP passed in is
     * ever parsed.
     */
    private static String fakeSdp() {
        return "v=0\r\no=- " + (ThreadLocalRandom.current().nextLong() >>> 1) + " 2 IN IP4 127.0.0.1\r\n"
            + "s=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=sendrecv\r\n";
    }

    public synchronized void createOffer(SdpObserver o, MediaConstraints c) { create(o, SessionDescription.Type.OFFER); }
    public synchronized void createAnswer(SdpObserver o, MediaConstraints c) { create(o, SessionDescription.Type.ANSWER); }

    private void create(SdpObserver o, SessionDescription.Type type) {
        if (closed) return;
        if (type == SessionDescription.Type.ANSWER && offerBy != 2) {
            post(() -> o.onCreateFailure("CreateAnswer needs a remote offer"));
            return;
        }
        SessionDescription d = new SessionDescription(type, fakeSdp());
        post(() -> o.onCreateSuccess(d));
    }

    public synchronized void setLocalDescription(SdpObserver o, SessionDescription d) { set(o, d, 1); }
    public synchronized void setRemoteDescription(SdpObserver o, SessionDescription d) { set(o, d, 2); }

    // An offer needs no offer pending from the other side; an answer needs exactly that.
    private void set(SdpObserver o, SessionDescription d, int side) {
        if (closed) return;
        boolean offer = d != null && d.type == SessionDescription.Type.OFFER;
        if (d == null || (offer ? offerBy == 3 - side : offerBy != 3 - side)) {
            post(() -> o.onSetFailure("Failed to set " + (side == 1 ? "local" : "remote")
                + " description: called in wrong state"));
            return;
        }
        if (offer) offerBy = side;
        else if (d.type == SessionDescription.Type.ANSWER) offerBy = 0;
        post(o::onSetSuccess);
        if (side == 2) {
            hasRemote = true;
        } else if (!hasLocal) {
            hasLocal = true;
            int port = 40000 + ThreadLocalRandom.current().nextInt(20000);
            IceCandidate c = new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host");
            // Only one host candidate is given, for the first local description;
            // onIceGatheringChange, onSignalingChange and onIceConnectionChange never fire here.
            post(() -> observer.onIceCandidate(c));
        }
        progress();
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (closed || !hasRemote || candidate == null) return false;
        hasRemoteCandidate = true;
        progress();
        return true;
    }

    private void progress() {
        if (state == PeerConnectionState.NEW && hasLocal && hasRemote) report(PeerConnectionState.CONNECTING);
        // CONNECTED comes once both descriptions are set and any remote candidate has been
        // accepted, with no connectivity checks, unlike WebRTC's state, which follows real ICE
        // checks.
        if (state == PeerConnectionState.CONNECTING && hasRemoteCandidate) report(PeerConnectionState.CONNECTED);
    }

    private void report(PeerConnectionState s) {
        state = s;
        post(() -> observer.onConnectionChange(s));
    }

    /**
     * Does nothing and returns nothing here; WebRTC's addTrack returns an RtpSender.
     */
    public void addTrack(AudioTrack track, List<String> streamIds) {}

    public synchronized void dispose() {
        closed = true;
        state = PeerConnectionState.CLOSED;
        callbacks.shutdown();
    }
}
