/*
 * Stand-in for WebRTC's PeerConnection (the media engine: audio capture, codecs, ICE/DTLS), which
 * no registry here serves: it binds the local media port, builds the offer SDP and its host
 * candidates from this machine's addresses, checks the remote answer's audio against the offer,
 * and calls its observers in the engine's order, on the calling thread. No sound flows. IceServer
 * is a replacement, a plain value (a STUN or TURN server's URI and credentials).
 */
package org.webrtc;

import android.util.Log;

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

public class PeerConnection {
    private static final String TAG = PeerConnection.class.getSimpleName();

    // 提示するコーデック (payload type, rtpmap)。先頭が優先
    private static final String[][] AUDIO_CODECS = {{"111", "opus/48000/2"}, {"0", "PCMU/8000"}};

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

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    /**
     * The engine's callbacks that this stand-in makes.
     */
    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);
    }

    private final Observer observer;
    private final SecureRandom random = new SecureRandom();
    // ローカルのメディアポート
    private DatagramSocket socket;
    private List<String> addresses;
    private SessionDescription localSdp;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return true;
    }

    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        try {
            socket = new DatagramSocket(0);
            addresses = hostAddresses();
        } catch (SocketException e) {
            observer.onCreateFailure("No media port or local address: " + e.getMessage());
            return;
        }
        observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                offerSdp(addresses.get(0), socket.getLocalPort())));
    }

    /**
     * onSetSuccess、ホスト候補ごとのonIceCandidate、収集完了の順に通知する。
     */
    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        // Any description is accepted unread and reported as success; WebRTC parses it and can
        // call onSetFailure.
        localSdp = sdp;
        observer.onSetSuccess();
        this.observer.onIceGatheringChange(IceGatheringState.GATHERING);
        // Only host candidates, ranked by list order: i = 0 gives 2113929216 + 16776960 + 255 =
        // 2130706431, and i = 1 gives 256 less; WebRTC also gathers server-reflexive and relay
        // candidates.
        for (int i = 0; i < addresses.size(); i++) {
            // RFC 8445 5.1.2.1: type preference 126 (host), component 1
            long priority = (126L << 24) + ((65535L - i) << 8) + 255;
            this.observer.onIceCandidate(new IceCandidate("audio", 0, String.format(
                    "candidate:%d 1 udp %d %s %d typ host generation 0", i + 1, priority, addresses.get(i),
                    socket.getLocalPort())));
        }
        this.observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /**
     * 相手のanswerを確かめる。answerの音声に提示したコーデックがなければ onSetFailure。
     */
    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        if (localSdp == null || sdp.type != SessionDescription.Type.ANSWER) {
            observer.onSetFailure("No local offer for a remote " + sdp.type);
            return;
        }
        String error = checkAnswer(sdp.description);
        if (error != null) {
            observer.onSetFailure(error);
            return;
        }
        this.observer.onAddStream(new MediaStream());
        observer.onSetSuccess();
        // CONNECTED follows at once with no packets sent; WebRTC needs a candidate pair to pass
        // its checks, and otherwise reports FAILED.
        this.observer.onIceConnectionChange(IceConnectionState.CHECKING);
        this.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    public void close() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        localSdp = null;
    }

    public void dispose() {
        close();
    }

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
        // Gives, e.g., m=audio 40000 UDP/TLS/RTP/SAVPF 111 0 and one rtpmap line per codec; WebRTC
        // offers that have a track also carry ssrc and msid lines.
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
        // Reads the first audio m= line and the last c=IN IP4 line seen before the next m= line.
        // m=audio 9 UDP/TLS/RTP/SAVPF 111 passes, while port 0 or a lone payload 8 fails. WebRTC
        // also requires ICE credentials and a fingerprint.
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
                    Log.i(TAG, "remote audio " + connection + ":" + media[1] + " " + codec[1]);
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
