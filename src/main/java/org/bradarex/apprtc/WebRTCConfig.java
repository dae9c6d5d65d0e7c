/*
 * Lists the reasons a WebRTC call can end, grouped by source: a normal end, an initialization
 * failure, media-connection events, and WebSocket/SIP message-channel failures.
 */
package org.bradarex.apprtc;

/**
 * WebRTC通話の設定値。
 */
public class WebRTCConfig {

    /**
     * 通話の終了理由。
     */
    public enum ESWebRTCEndCode {
        // 正常終了
        ESWebRTCEndForNormal,
        // 初期化失敗
        ESWebRTCInitFailure,
        // メディア (PeerConnectionClient) から
        MediaConnectionFailure,
        MediaCreateSessionFailure,
        MediaIceDisconnected,
        MediaPeerConnectionClosed,
        MediaSetSessionFailure,
        // メッセージ (WebSocket / SIP) から
        MessageSocketCLose,
        MessageSocketFailure,
        MessageSocketGetMethodFailure,
        MessageSocketInvalidMethod
    }
}
