// Stand-in for the WebRTC engine, whose native code can't load under Robolectric.
package org.webrtc;

/**
 * Empty here; WebRTC's holds its audio and video tracks.
 */
public class MediaStream {}
