/*
 * Drives one WebRTC media session on top of PeerConnectionClient and reports its progress to a
 * delegate. initialize stores the media parameters, clears the SDP and candidate state and builds
 * the ICE server list. createPeerConnection then turns those parameters into
 * PeerConnectionParameters and starts the factory and connection, with this object receiving the
 * events. Once the connection exists an offer is created, the local description is kept, and ICE
 * candidates are sorted into audio and video lists that createMySdp merges into one SDP text.
 * Remote SDP strings come back through the two setRemote methods, and disconnect closes the client
 * and silences the delegate.
 */
package org.bradarex.apprtc;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.bravino.Util.LogUtil;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

/**
 * WebRTCを操作する。
 */
public class WebRTCMediaHandler implements PeerConnectionClient.PeerConnectionEvents {
    private static final String TAG = WebRTCMediaHandler.class.getSimpleName();

    // peer connection parameters.
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    // peer connection instance.
    public PeerConnectionClient peerConnectionClient = null;
    // peer connection event handler.
    private WebRTCMediaHandlerDelegate delegate = new NullDelegate();

    /**
     * Default instance with every flag false, sizes zero and no STUN server; initialize replaces
     * it with the caller's parameters.
     */
    private WebRTCMediaParameter parameter = new WebRTCMediaParameter();

    private boolean iceConnected;

    /**
     * Latest local description from onLocalDescription; createMySdp reads its text, so calling
     * createMySdp while this is still null throws a NullPointerException.
     */
    private SessionDescription mySdp;

    /**
     * Candidates gathered for the audio and video media sections; both stay null until initialize
     * creates them, so onIceCandidate needs initialize to have run first.
     */
    private ArrayList<IceCandidate> myAudioCandidates;
    private ArrayList<IceCandidate> myVideoCandidates;
    private String mySdpString;

    /**
     * Holds the ICE server list built in initialize and is handed to the client in
     * createPeerConnection, so initialize must be called before it.
     */
    private AppRTCClient.SignalingParameters signalingParameters;


    /**
     * Does nothing on every callback; disconnect installs it so that events arriving after the
     * call ends reach no caller.
     */
    private class NullDelegate implements WebRTCMediaHandlerDelegate {

        @Override
        public void webRTCMediaHandlerDidDisconnect(WebRTCConfig.ESWebRTCEndCode endCode) {

        }

        @Override
        public void webRTCMediaHandlerDidFailToConnect(WebRTCConfig.ESWebRTCEndCode endCode) {

        }

        @Override
        public void webRTCMediaHandlerDidRTCICEGatheringComplete() {

        }

        @Override
        public void webRTCMediaHandlerDidCreateSessionDescription(boolean isOffer) {

        }

        @Override
        public void webRTCMediaHandlerDidAddRemoteStream() {

        }
    }

    /**
     * Receiver of this handler's results: end codes for disconnection and failure, the end of ICE
     * gathering, creation of a local offer or answer, and arrival of a remote stream.
     */
    public interface WebRTCMediaHandlerDelegate {
        void webRTCMediaHandlerDidDisconnect(WebRTCConfig.ESWebRTCEndCode endCode);

        void webRTCMediaHandlerDidFailToConnect(WebRTCConfig.ESWebRTCEndCode endCode);

        void webRTCMediaHandlerDidRTCICEGatheringComplete();

        void webRTCMediaHandlerDidCreateSessionDescription(boolean isOffer);

        void webRTCMediaHandlerDidAddRemoteStream();
    }

    /**
     * The given delegate receives every forwarded event until disconnect replaces it.
     */
    public WebRTCMediaHandler(WebRTCMediaHandlerDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Resets per-call state, so a repeated call starts again from empty candidate lists and no
     * local description.
     */
    public void initialize(WebRTCMediaParameter parameter) {
        LogUtil.d(TAG, "");
        this.parameter = parameter;
        // Status of P2P connection.
        iceConnected = false;

        myAudioCandidates = new ArrayList<>();
        myVideoCandidates = new ArrayList<>();
        mySdp = null;
        mySdpString = null;

        // Build the ICE server list from the STUN server, if any.
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        // A STUN server is added only when the string is non-null and non-empty, with empty
        // username and password; otherwise the list stays empty.
        if (parameter.stunServer != null && parameter.stunServer.length() > 0) {
            iceServers.add(new PeerConnection.IceServer(parameter.stunServer, "", ""));
        }

        signalingParameters = new AppRTCClient.SignalingParameters(iceServers);

    }

    public void createPeerConnection(Context context, EglBase.Context renderEGLContext, SurfaceViewRenderer localRender,
                                     SurfaceViewRenderer remoteRender) {
        LogUtil.d(TAG, "");
        // The client is kept in the public field and set back to null by disconnect, which the
        // other methods check before using it.
        peerConnectionClient = PeerConnectionClient.getInstance();
        boolean useCamera2 = parameter.useCamera2;
        boolean captureToTexture = parameter.captureToTexture;
        int videoWidth = parameter.videoWidth;
        int videoHeight = parameter.videoHeight;
        int videoFps = parameter.videoFps;
        // VP8 is the default codec; VP9 is chosen only when useVP9 is set.
        String videoCodec = "VP8";
        if (parameter.useVP9) {
            videoCodec = "VP9";
        }
        boolean useVideo = parameter.useVideo;
        boolean useAudio = parameter.useAudio;
        boolean disableBuiltInAEC = parameter.disableBuiltInAEC;
        boolean disableBuiltInAGC = parameter.disableBuiltInAGC;
        boolean disableBuiltInNS = parameter.disableBuiltInNS;
        LogUtil.d(TAG, "WebRTCConfig:useCamera2=" + useCamera2);
        LogUtil.d(TAG, "WebRTCConfig:captureToTexture=" + captureToTexture);
        LogUtil.d(TAG, "WebRTCConfig:videoWidth=" + videoWidth);
        LogUtil.d(TAG, "WebRTCConfig:videoHeight=" + videoHeight);
        LogUtil.d(TAG, "WebRTCConfig:videoFps=" + videoFps);
        LogUtil.d(TAG, "WebRTCConfig:videoCodec=" + videoCodec);
        LogUtil.d(TAG, "WebRTCConfig:useVideo=" + useVideo);
        LogUtil.d(TAG, "WebRTCConfig:useAudio=" + useAudio);
        LogUtil.d(TAG, "WebRTCConfig:disableBuiltInAEC=" + disableBuiltInAEC);
        LogUtil.d(TAG, "WebRTCConfig:disableBuiltInAGC=" + disableBuiltInAGC);
        LogUtil.d(TAG, "WebRTCConfig:disableBuiltInNS=" + disableBuiltInNS);
        // Arguments are positional: the values read above fill their slots, and the remaining
        // literals, including the OPUS audio codec name, are the same on every call.
        peerConnectionParameters =
                new PeerConnectionClient.PeerConnectionParameters(useAudio, useVideo,
                        false, false,
                        useCamera2, videoWidth, videoHeight, videoFps,
                        0, videoCodec,
                        true, captureToTexture,
                        0,
                        "OPUS",
                        false, false, false,
                        disableBuiltInAEC, disableBuiltInAGC, disableBuiltInNS, false);
        // The factory is created before the connection, with this object registered as the
        // receiver of every PeerConnectionEvents callback below.
        peerConnectionClient.createPeerConnectionFactory(context, peerConnectionParameters, this);
        peerConnectionClient.createPeerConnection(renderEGLContext, localRender, remoteRender, signalingParameters);

    }

    /**
     * 自分のSDPを生成する。
     * ローカルSDPからILBC行を除き、収集したICE候補を付加する。
     */
    public String createMySdp() {
        LogUtil.d(TAG, "");
        String tmpSdp = "";
        String description = mySdp.description;
        boolean isExistVideoSdp = false;
        String[] sdpLines;
        // Splitting on CRLF drops the terminators, so every kept line is written back with CRLF
        // below.
        sdpLines = description.split("\r\n");
        for (int i = 0; i < sdpLines.length; i++) {
            String line = sdpLines[i];
            // m=video があれば、画像対応端末である
            String[] videos = line.split("m=video");
            // A line containing m=video starts the video section, and the audio candidates are
            // written just before it so they end the section that precedes it. Example: lines v=0,
            // m=audio…, m=video… with one candidate in each list give v=0, m=audio…, a=<audio
            // candidate>, m=video…, a=<video candidate>, each ending in CRLF.
            if ((videos != null) && (videos.length >= 2)) {
                isExistVideoSdp = true;
                // 音声のICE候補を m=video の前に付加する
                for (int j = 0; j < myAudioCandidates.size(); j++) {
                    // Each candidate's sdp text is prefixed with a= to form an attribute line.
                    tmpSdp += String.format("a=%s\r\n", myAudioCandidates.get(j).sdp);
                }
            }
            // ILBCはいらない
            if (isMatch("ILBC/8000", line)) {
                continue;
            }

            // Both branches write the line with CRLF, so the last line is terminated too.
            if (i < sdpLines.length - 1) {
                tmpSdp += String.format("%s\r\n", line);
            } else {
                tmpSdp += String.format("%s\r\n", line);
            }
        }

        // 末尾のメディアセクションのICE候補を付加する
        if (isExistVideoSdp) {
            // Candidates for the final section go after the last line: video candidates when a
            // video section exists, otherwise the audio candidates.
            for (int j = 0; j < myVideoCandidates.size(); j++) {
                tmpSdp += String.format("a=%s\r\n", myVideoCandidates.get(j).sdp);
            }
            // With no candidates to append, a bare CRLF is added, so the text ends with an empty
            // line.
            if (myVideoCandidates.size() == 0) {
                tmpSdp += String.format("%s", "\r\n");
            }
        } else {
            for (int j = 0; j < myAudioCandidates.size(); j++) {
                tmpSdp += String.format("a=%s\r\n", myAudioCandidates.get(j).sdp);
            }
            if (myAudioCandidates.size() == 0) {
                tmpSdp += String.format("%s", "\r\n");
            }
        }

        return tmpSdp;
    }

    /**
     * Wraps stringToMatch in .* so any line containing it matches; it is read as a regular
     * expression, not as literal text.
     */
    private boolean isMatch(String stringToMatch, String target) {
        return target.matches(".*" + stringToMatch + ".*");
    }


    public void setRemoteAnswerDescription(String sdp) {
        LogUtil.d(TAG, "");

        // Ignored when there is no client, that is before createPeerConnection or after
        // disconnect.
        if (peerConnectionClient != null) {
            SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm("answer"), sdp);
            peerConnectionClient.setRemoteDescription(sessionDescription);
        }
    }

    public void setRemoteOfferDescription(String sdp) {
        LogUtil.d(TAG, "");

        if (peerConnectionClient != null) {
            // Same as setRemoteAnswerDescription but typed as an offer, for when the remote side
            // starts the exchange.
            SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm("offer"), sdp);
            peerConnectionClient.setRemoteDescription(sessionDescription);
        }
    }


    /**
     * 映像を停止
     */
    public void stopVideo() {
        LogUtil.d(TAG, "");
        if (peerConnectionClient != null) {
            // No effect once disconnect has cleared the client.
            peerConnectionClient.stopVideoSource();
        }
    }

    /**
     * 映像を再開
     */
    public void startVideo() {
        LogUtil.d(TAG, "");
        if (peerConnectionClient != null) {
            // No effect once disconnect has cleared the client.
            peerConnectionClient.startVideoSource();
        }
    }


    public void disconnect() {
        LogUtil.d(TAG, "");
        // Closing and clearing the client turns later setRemote, startVideo and stopVideo calls
        // into no-ops.
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        // 通話終了のため、このクラスのイベントハンドラー（Activity）へのコールバックを無効化する
        delegate = new NullDelegate();
    }

    /**
     * PeerConnectionClient.Event
     */
    @Override
    public void onLocalDescription(SessionDescription sdp) {
        LogUtil.d(TAG, "" + sdp.type);
        // Stored for createMySdp; the delegate is told true for an offer, and any other type, such
        // as an answer, is reported as false.
        mySdp = sdp;
        if (sdp.type == SessionDescription.Type.OFFER) {
            delegate.webRTCMediaHandlerDidCreateSessionDescription(true);
        } else {
            delegate.webRTCMediaHandlerDidCreateSessionDescription(false);
        }
    }

    /**
     * PeerConnectionClient.Event
     */
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        LogUtil.d(TAG, "");
        // Candidates are sorted by sdpMid; those with other mids are not kept, and the lists must
        // already exist from initialize.
        if (candidate.sdpMid.equals("audio")) {
            myAudioCandidates.add(candidate);
        }
        if (candidate.sdpMid.equals("video")) {
            myVideoCandidates.add(candidate);
        }
    }

    /**
     * PeerConnectionClient.Event
     */
    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        // Only logged; candidates already collected stay in the lists.
        LogUtil.d(TAG, "");
    }

    /**
     * PeerConnectionClient.Event
     */
    @Override
    public void onIceConnected() {
        // Only logged; a successful connection is not reported to the delegate.
        LogUtil.d(TAG, "");
    }

    /**
     * PeerConnectionClient.Event
     */
    @Override
    public void onIceDisconnected() {
        // Mapped to MediaIceDisconnected and passed on without closing the client.
        LogUtil.d(TAG, "");

        // Activityで判断する
        delegate.webRTCMediaHandlerDidDisconnect(
                WebRTCConfig.ESWebRTCEndCode.MediaIceDisconnected);
    }

    /**
     * PeerConnectionClient.Event
     */
    @Override
    public void onPeerConnectionClosed() {
        LogUtil.d(TAG, "");

        // Reported with MediaPeerConnectionClosed through the same callback as an ICE disconnect.
        delegate.webRTCMediaHandlerDidDisconnect(
                WebRTCConfig.ESWebRTCEndCode.MediaPeerConnectionClosed);
    }

    /**
     * PeerConnectionClient.Event
     */
    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        LogUtil.d(TAG, "");
    }

    /**
     * PeerConnectionClient.Event
     */
    @Override
    public void onPeerConnectionError(final String description) {
        LogUtil.d(TAG, "");
        // The error description is not passed on; the delegate only gets MediaConnectionFailure.
        delegate.webRTCMediaHandlerDidFailToConnect(
                WebRTCConfig.ESWebRTCEndCode.MediaConnectionFailure);
    }

    /**
     * PeerConnectionClient.Event
     */
    @Override
    public void didCreatePeerConnection() {
        LogUtil.d(TAG, "");
        if (peerConnectionClient != null) {
            // Each newly created connection starts with a local offer, whose result returns
            // through onLocalDescription.
            peerConnectionClient.createOffer();
        }
    }

    /**
     * PeerConnectionClient.Event
     */
    @Override
    public void didRTCICEGatheringComplete() {
        LogUtil.d(TAG, "");
        // createMySdp only includes candidates received before it is called, so calling it after
        // this event covers every gathered candidate.
        delegate.webRTCMediaHandlerDidRTCICEGatheringComplete();
    }

    /**
     * PeerConnectionClient.Event
     */
    @Override
    public void didAddRemoteStream() {
        LogUtil.d(TAG, "");
        delegate.webRTCMediaHandlerDidAddRemoteStream();
    }

    /**
     * PeerConnectionClient.Event
     */
    @Override
    public void onCreateSessionFailure(final String description) {
        LogUtil.d(TAG, "");
        // Failure to create a description gets its own end code; the description text is dropped.
        delegate.webRTCMediaHandlerDidFailToConnect(
                WebRTCConfig.ESWebRTCEndCode.MediaCreateSessionFailure);

    }

    /**
     * PeerConnectionClient.Event
     */
    @Override
    public void onSetSessionFailure(final String description) {
        LogUtil.d(TAG, "");
        // Failure to apply a description gets its own end code; the description text is dropped.
        delegate.webRTCMediaHandlerDidFailToConnect(
                WebRTCConfig.ESWebRTCEndCode.MediaSetSessionFailure);
    }


    /**
     * Media settings read by initialize and createPeerConnection; the fields are package-private
     * and default to false or zero, and a null stunServer means no ICE server.
     */
    public static class WebRTCMediaParameter implements Serializable {

        boolean useCamera2 = false;
        boolean captureToTexture = false;
        int videoFps = 0;
        boolean useVideo = false;
        boolean useAudio = false;
        boolean useVP9 = false;
        int videoWidth = 0;
        int videoHeight = 0;
        String stunServer;
        boolean disableBuiltInAEC = false;
        boolean disableBuiltInAGC = false;
        boolean disableBuiltInNS = false;

        public WebRTCMediaParameter() {
        }

        public WebRTCMediaParameter(
                boolean useCamera2,
                boolean captureToTexture,
                int videoFps,
                boolean useVideo,
                boolean useAudio,
                boolean useVP9,
                int videoWidth,
                int videoHeight,
                String stunServer,
                boolean disableBuiltInAEC,
                boolean disableBuiltInAGC,
                boolean disableBuiltInNS
        ) {
            // Every argument is stored unchanged in the field of the same name.
            this.useCamera2 = useCamera2;
            this.captureToTexture = captureToTexture;
            this.videoFps = videoFps;
            this.useVideo = useVideo;
            this.useAudio = useAudio;
            this.useVP9 = useVP9;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.stunServer = stunServer;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
        }
    }
}
