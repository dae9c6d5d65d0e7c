/*
 * Replacement for WebRTC's PeerConnection, which no registry here serves: only its IceServer, a
 * plain value (a STUN or TURN server's URI and credentials).
 */
package org.webrtc;

public class PeerConnection {

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }
}
