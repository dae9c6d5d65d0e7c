/*
 * Carries the ICE server list obtained from signaling, which createPeerConnection passes straight
 * to the factory when it builds the connection.
 */
package org.bradarex.apprtc;

import java.util.List;

import org.webrtc.PeerConnection;

/**
 * シグナリングで得た接続情報。
 */
public interface AppRTCClient {

    /**
     * PeerConnection作成に使うパラメータ。
     */
    class SignalingParameters {
        public final List<PeerConnection.IceServer> iceServers;

        public SignalingParameters(List<PeerConnection.IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }
}
