// Stand-in for the WebRTC engine, whose native code can't load under Robolectric.
package org.webrtc;

public class AudioTrack {
    private volatile boolean enabled = true;

    AudioTrack() {}

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public boolean enabled() { return enabled; }

    /**
     * Frees nothing here; WebRTC's releases the native track.
     */
    public void dispose() {}
}
