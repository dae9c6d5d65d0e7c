/*
 * Builds an audio-only WebRTC peer connection and drives the offer/answer exchange, doing all
 * engine work on one LooperExecutor thread owned by the shared instance. Callers go in order:
 * createPeerConnectionFactory, createPeerConnection, createOffer, then setRemoteDescription with
 * the answer. Each step is queued, so the factory and the connection exist by the time the next
 * queued step runs. The two observers take engine callbacks and re-post them onto that same
 * thread, so every PeerConnectionEvents call and every field access happens there. close tears
 * everything down on that thread and then stops it, and the next getInstance builds a fresh
 * client.
 */
package org.bradarex.apprtc;

import android.content.Context;

import jp.co.bravino.Util.LogUtil;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

/**
 * PeerConnectionを作り、SDPとICE候補をやりとりする。
 */
public class PeerConnectionClient {
    private static final String TAG = PeerConnectionClient.class.getSimpleName();

    /**
     * Cleared by close, so getInstance never hands out a client whose thread is being stopped.
     */
    private static PeerConnectionClient instance;

    /**
     * The only thread that touches the engine objects; started in the constructor and stopped by
     * close.
     */
    private final LooperExecutor executor;
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();
    /**
     * Both set on the caller's thread in createPeerConnectionFactory and read later by tasks on
     * the executor thread.
     */
    private PeerConnectionParameters peerConnectionParameters;
    private PeerConnectionEvents events;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    /**
     * Kept only so close can dispose it after the connection.
     */
    private AudioSource audioSource;
    /**
     * Built in createPeerConnection and reused by createOffer, so createOffer relies on
     * createPeerConnection having run first on the executor.
     */
    private MediaConstraints sdpMediaConstraints;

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
        // close takes the same class lock to reset this field. A getInstance racing close
        // therefore gets either the old client before the reset or a new one after it.
        if (instance == null) {
            instance = new PeerConnectionClient();
        }
        return instance;
    }

    private PeerConnectionClient() {
        executor = new LooperExecutor();
        // Blocks until the executor's Handler exists, so tasks queued right after construction are
        // not dropped.
        executor.requestStart();
    }

    public void createPeerConnectionFactory(final Context context, final PeerConnectionParameters peerConnectionParameters,
                                            PeerConnectionEvents events) {
        this.peerConnectionParameters = peerConnectionParameters;
        this.events = events;
        LogUtil.d(TAG, "audioCodec=" + peerConnectionParameters.audioCodec
                + " disableBuiltInAEC=" + peerConnectionParameters.disableBuiltInAEC
                + " disableBuiltInAGC=" + peerConnectionParameters.disableBuiltInAGC
                + " disableBuiltInNS=" + peerConnectionParameters.disableBuiltInNS);
        // Global initialization and factory creation are queued like every other step, so they
        // complete before any later queued step reads factory.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PeerConnectionFactory.initializeAndroidGlobals(context, peerConnectionParameters.audioCallEnabled,
                        peerConnectionParameters.videoCallEnabled, peerConnectionParameters.videoCodecHwAcceleration);
                factory = new PeerConnectionFactory();
            }
        });
    }

    /**
     * 音声のみ。映像のレンダラーは使わない。
     */
    public void createPeerConnection(EglBase.Context renderEGLContext, SurfaceViewRenderer localRender,
                                     SurfaceViewRenderer remoteRender,
                                     final AppRTCClient.SignalingParameters signalingParameters) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "createPeerConnection: iceServers=" + signalingParameters.iceServers.size());
                MediaConstraints pcConstraints = new MediaConstraints();
                pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
                sdpMediaConstraints = new MediaConstraints();
                sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                // Video reception follows videoCallEnabled; with false the offer carries
                // OfferToReceiveVideo=false and asks only for audio.
                sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                        String.valueOf(peerConnectionParameters.videoCallEnabled)));
                // pcObserver receives this connection's ICE and stream callbacks from the engine's
                // own threads.
                peerConnection = factory.createPeerConnection(signalingParameters.iceServers, pcConstraints, pcObserver);

                // ローカルの音声ストリーム
                MediaStream mediaStream = factory.createLocalMediaStream("local_stream");
                audioSource = factory.createAudioSource(new MediaConstraints());
                AudioTrack audioTrack = factory.createAudioTrack("local_audio", audioSource);
                mediaStream.addTrack(audioTrack);
                // The audio stream is attached here, before any offer is created, so createOffer
                // includes the local audio track.
                peerConnection.addStream(mediaStream);
                // From this point peerConnection and sdpMediaConstraints are set, which is what
                // createOffer needs.
                events.didCreatePeerConnection();
            }
        });
    }

    /**
     * offerを作り、ローカルSDPにしてonLocalDescriptionで渡す。ICE候補はPCObserverから届く。
     */
    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The description arrives in SDPObserver.onCreateSuccess, and a failure arrives in
                // onCreateFailure.
                peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
            }
        });
    }

    /**
     * 相手のanswerを適用する。エンジンが受け付けなければ onSetSessionFailure。
     */
    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // An accepted answer only logs in onSetSuccess. A rejected one reaches
                // onSetSessionFailure through the same observer.
                peerConnection.setRemoteDescription(sdpObserver, sdp);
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
        // Releases the shared slot first, so a getInstance call made during teardown gets a new
        // client rather than this closing one.
        synchronized (PeerConnectionClient.class) {
            if (instance == this) {
                instance = null;
            }
        }
        // Queued behind any pending work. The connection is closed before it is disposed, and the
        // factory goes last because the other objects came from it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                peerConnection.close();
                peerConnection.dispose();
                audioSource.dispose();
                factory.dispose();
                events.onPeerConnectionClosed();
            }
        });
        // Posts the looper quit behind the teardown task, so teardown and onPeerConnectionClosed
        // run before the thread ends. Later execute calls are dropped with a warning.
        executor.requestStop();
    }

    /********************************************************* Private Class */

    /**
     * PeerConnectionのイベント。エンジンのスレッドから届くので、専用スレッドに移して通知する。
     */
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Each candidate is forwarded unchanged, on the executor thread.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    events.onIceCandidate(candidate);
                }
            });
        }

        @Override
        public void onIceGatheringChange(final PeerConnection.IceGatheringState newState) {
            LogUtil.d(TAG, "IceGatheringState: " + newState);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Only COMPLETE becomes an event; NEW and GATHERING are just logged above.
                    if (newState == PeerConnection.IceGatheringState.COMPLETE) {
                        events.didRTCICEGatheringComplete();
                    }
                }
            });
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            LogUtil.d(TAG, "IceConnectionState: " + newState);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Only CONNECTED and DISCONNECTED become events; other states such as FAILED
                    // or CLOSED are logged and go no further.
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        events.onIceConnected();
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        events.onIceDisconnected();
                    }
                }
            });
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // The remote stream itself is not passed on; the event only says that one arrived.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    events.didAddRemoteStream();
                }
            });
        }
    }

    /**
     * offerの作成と、ローカル・リモートSDPの設定の結果。
     */
    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The same sdpObserver handles the result of this set, so a rejected local
                    // description also reaches onSetSessionFailure. events get the SDP as soon as
                    // the set is requested, without waiting for onSetSuccess.
                    peerConnection.setLocalDescription(sdpObserver, sdp);
                    events.onLocalDescription(sdp);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            LogUtil.d(TAG, "SDP set");
        }

        @Override
        public void onCreateFailure(final String error) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    events.onCreateSessionFailure(error);
                }
            });
        }

        @Override
        public void onSetFailure(final String error) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    events.onSetSessionFailure(error);
                }
            });
        }
    }
}
