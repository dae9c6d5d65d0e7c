/*
 * Stand-in for WebRTC's MediaStream, which no registry here serves: a local stream accepts its
 * audio track, a remote one is only announced (no sound flows).
 */
package org.webrtc;

public class MediaStream {

    MediaStream() {
    }

    public boolean addTrack(AudioTrack track) {
        // Keeps nothing, while WebRTC's stream adds the track to its audioTracks list.
        return true;
    }
}
