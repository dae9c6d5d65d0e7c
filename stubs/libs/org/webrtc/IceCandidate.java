/*
 * Replacement for WebRTC's IceCandidate, which no registry here serves: a plain value, one ICE
 * candidate of a media section ("candidate:..." without the "a=").
 */
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
