/*
 * Stand-in for the WebRTC media engine (audio capture, codecs, ICE/DTLS), which no registry here
 * serves: it binds the local media port, builds the offer SDP and its host candidates from this
 * machine's addresses, checks the remote answer against the offer, and reports each step to
 * PeerConnectionEvents on its own thread, in the engine's order. No sound flows.
 */
package org.bradarex.apprtc;

import android.content.Context;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.bravino.Util.LogUtil;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

/**
 * PeerConnectionを作り、SDPとICE候補をやりとりする。
 */
public class PeerConnectionClient {
    private static final String TAG = PeerConnectionClient.class.getSimpleName();

    // 提示するコーデック (payload type, rtpmap)。先頭が優先
    private static final String[][] AUDIO_CODECS = {{"111", "opus/48000/2"}, {"0", "PCMU/8000"}};

    private static PeerConnectionClient instance;

    private final LooperExecutor executor;
    private final SecureRandom random = new SecureRandom();
    private PeerConnectionParameters peerConnectionParameters;
    private PeerConnectionEvents events;
    // ローカルのメディアポート
    private DatagramSocket socket;
    private SessionDescription localSdp;

    /**
     * Peer connection parameters.
     */
    public static class PeerConnectionParameters {
        public final boolean audioCallEnabled;
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final boolean tracing;
        public final boolean useCamera2;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final boolean captureToTexture;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean useOpenSLES;
        public final boolean disableBuiltInAEC;
        public final boolean disableBuiltInAGC;
        public final boolean disableBuiltInNS;
        public final boolean enableLevelControl;

        public PeerConnectionParameters(boolean audioCallEnabled, boolean videoCallEnabled, boolean loopback,
                                        boolean tracing, boolean useCamera2, int videoWidth, int videoHeight,
                                        int videoFps, int videoMaxBitrate, String videoCodec,
                                        boolean videoCodecHwAcceleration, boolean captureToTexture,
                                        int audioStartBitrate, String audioCodec, boolean noAudioProcessing,
                                        boolean aecDump, boolean useOpenSLES, boolean disableBuiltInAEC,
                                        boolean disableBuiltInAGC, boolean disableBuiltInNS,
                                        boolean enableLevelControl) {
            this.audioCallEnabled = audioCallEnabled;
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.tracing = tracing;
            this.useCamera2 = useCamera2;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.captureToTexture = captureToTexture;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.useOpenSLES = useOpenSLES;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.enableLevelControl = enableLevelControl;
        }
    }

    /**
     * Peer connection events. Every event is called on the client's own thread.
     */
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);

        void didCreatePeerConnection();

        void didRTCICEGatheringComplete();

        void didAddRemoteStream();

        void onCreateSessionFailure(String description);

        void onSetSessionFailure(String description);
    }

    /**
     * close()の後は新しいインスタンスを返す。
     */
    public static synchronized PeerConnectionClient getInstance() {
        if (instance == null) {
            instance = new PeerConnectionClient();
        }
        return instance;
    }

    private PeerConnectionClient() {
        executor = new LooperExecutor();
        executor.requestStart();
    }

    public void createPeerConnectionFactory(Context context, PeerConnectionParameters peerConnectionParameters,
                                            PeerConnectionEvents events) {
        this.peerConnectionParameters = peerConnectionParameters;
        this.events = events;
        LogUtil.d(TAG, "audioCodec=" + peerConnectionParameters.audioCodec
                + " disableBuiltInAEC=" + peerConnectionParameters.disableBuiltInAEC
                + " disableBuiltInAGC=" + peerConnectionParameters.disableBuiltInAGC
                + " disableBuiltInNS=" + peerConnectionParameters.disableBuiltInNS);
    }

    public void createPeerConnection(EglBase.Context renderEGLContext, SurfaceViewRenderer localRender,
                                     SurfaceViewRenderer remoteRender,
                                     final AppRTCClient.SignalingParameters signalingParameters) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "createPeerConnection: iceServers=" + signalingParameters.iceServers.size());
                try {
                    socket = new DatagramSocket(0);
                } catch (SocketException e) {
                    events.onPeerConnectionError("Failed to bind the media port: " + e.getMessage());
                    return;
                }
                events.didCreatePeerConnection();
            }
        });
    }

    /**
     * onLocalDescription(OFFER)、ホスト候補ごとのonIceCandidate、didRTCICEGatheringCompleteの順に通知する。
     */
    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (socket == null) {
                    events.onCreateSessionFailure("No peer connection");
                    return;
                }
                List<String> addresses;
                try {
                    addresses = hostAddresses();
                } catch (SocketException e) {
                    events.onCreateSessionFailure("No local address: " + e.getMessage());
                    return;
                }
                int port = socket.getLocalPort();
                localSdp = new SessionDescription(SessionDescription.Type.OFFER, offerSdp(addresses.get(0), port));
                events.onLocalDescription(localSdp);
                for (int i = 0; i < addresses.size(); i++) {
                    // RFC 8445 5.1.2.1: type preference 126 (host), component 1
                    long priority = (126L << 24) + ((65535L - i) << 8) + 255;
                    events.onIceCandidate(new IceCandidate("audio", 0, String.format(
                            "candidate:%d 1 udp %d %s %d typ host generation 0", i + 1, priority, addresses.get(i), port)));
                }
                events.didRTCICEGatheringComplete();
            }
        });
    }

    /**
     * 相手のanswerを確かめて適用する。answerの音声に提示したコーデックがなければ onSetSessionFailure。
     */
    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (localSdp == null || sdp.type != SessionDescription.Type.ANSWER) {
                    events.onSetSessionFailure("No local offer for a remote " + sdp.type);
                    return;
                }
                String error = checkAnswer(sdp.description);
                if (error != null) {
                    events.onSetSessionFailure(error);
                    return;
                }
                events.didAddRemoteStream();
                events.onIceConnected();
            }
        });
    }

    public void stopVideoSource() {
        // 映像なし (音声のみ)
        LogUtil.d(TAG, "stopVideoSource: no video source");
    }

    public void startVideoSource() {
        LogUtil.d(TAG, "startVideoSource: no video source");
    }

    public void close() {
        synchronized (PeerConnectionClient.class) {
            if (instance == this) {
                instance = null;
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
                localSdp = null;
                events.onPeerConnectionClosed();
            }
        });
        executor.requestStop();
    }

    /********************************************************* Private Method */

    /**
     * この端末のIPv4アドレス (ループバック以外、なければループバック)。
     */
    private static List<String> hostAddresses() throws SocketException {
        List<String> addresses = new ArrayList<>();
        List<String> loopback = new ArrayList<>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!networkInterface.isUp()) {
                continue;
            }
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address) {
                    (address.isLoopbackAddress() ? loopback : addresses).add(address.getHostAddress());
                }
            }
        }
        addresses.addAll(loopback);
        if (addresses.isEmpty()) {
            throw new SocketException("no IPv4 address");
        }
        return addresses;
    }

    private String offerSdp(String address, int port) {
        String payloadTypes = "";
        String rtpmaps = "";
        for (String[] codec : AUDIO_CODECS) {
            payloadTypes += " " + codec[0];
            rtpmaps += "a=rtpmap:" + codec[0] + " " + codec[1] + "\r\n";
        }
        return "v=0\r\n"
                + "o=- " + (random.nextLong() & Long.MAX_VALUE) + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "m=audio " + port + " UDP/TLS/RTP/SAVPF" + payloadTypes + "\r\n"
                + "c=IN IP4 " + address + "\r\n"
                + "a=ice-ufrag:" + randomHex(4, "") + "\r\n"
                + "a=ice-pwd:" + randomHex(12, "") + "\r\n"
                + "a=fingerprint:sha-256 " + randomHex(32, ":") + "\r\n"
                + "a=setup:actpass\r\n"
                + "a=mid:audio\r\n"
                + "a=sendrecv\r\n"
                + "a=rtcp-mux\r\n"
                + rtpmaps;
    }

    /**
     * エラーの説明を返す。問題がなければ null。
     */
    private static String checkAnswer(String description) {
        if (!description.startsWith("v=")) {
            return "Not an SDP";
        }
        String connection = null;
        String[] media = null;
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (media != null && media[0].equals("m=audio")) {
                    break;
                }
                media = line.split(" ");
            } else if (line.startsWith("c=IN IP4 ")) {
                connection = line.substring("c=IN IP4 ".length());
            }
        }
        if (media == null || !media[0].equals("m=audio") || media.length < 4 || media[1].equals("0")) {
            return "No audio in the answer";
        }
        if (connection == null) {
            return "No connection address in the answer";
        }
        for (int i = 3; i < media.length; i++) {
            for (String[] codec : AUDIO_CODECS) {
                if (codec[0].equals(media[i])) {
                    LogUtil.i(TAG, "remote audio " + connection + ":" + media[1] + " " + codec[1]);
                    return null;
                }
            }
        }
        return "No offered codec in the answer: " + Arrays.toString(media);
    }

    /**
     * 乱数の16進表記。DTLSの証明書はないので、fingerprintも乱数にする。
     */
    private String randomHex(int bytes, String separator) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        String hex = "";
        for (byte b : value) {
            hex += (hex.length() > 0 ? separator : "") + String.format("%02X", b);
        }
        return hex;
    }
}
