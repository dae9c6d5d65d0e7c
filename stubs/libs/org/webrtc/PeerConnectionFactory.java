/*
 * Stand-in for WebRTC's PeerConnectionFactory, which no registry here serves: the globals need no
 * setting up, and the peer connection, stream, source and track it makes are the stand-ins beside
 * it (see PeerConnection). No sound is captured.
 */
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {

    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio, boolean initializeVideo,
                                                   boolean videoHwAcceleration) {
        return true;
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        // The ICE servers and constraints are dropped; WebRTC uses the servers for
        // server-reflexive and relay candidates.
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack();
    }

    public void dispose() {
    }
}
