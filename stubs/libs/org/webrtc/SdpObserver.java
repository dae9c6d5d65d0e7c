/*
 * Replacement for WebRTC's SdpObserver, which no registry here serves: the interface through which
 * PeerConnection reports creating and setting a session description.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
