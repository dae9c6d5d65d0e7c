/*
 * Stand-in for WebRTC's AudioTrack, which no registry here serves: a type only (no sound flows).
 */
package org.webrtc;

public class AudioTrack {

    AudioTrack() {
    }
}
