/*
 * Stand-in for WebRTC's AudioSource, which no registry here serves: a type only; no microphone is
 * opened.
 */
package org.webrtc;

public class AudioSource {

    AudioSource() {
    }

    public void dispose() {
    }
}
