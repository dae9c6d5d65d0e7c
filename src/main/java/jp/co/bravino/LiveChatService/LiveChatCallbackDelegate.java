/*
 * Listener contract for the live chat layer, where each method is one event with no return value.
 * The events cover registration results, distribution and listen start and stop, the live talk
 * call handshake, orders to redistribute or relisten with a video codec, timeouts, socket stops
 * and frame buffers. There are no default methods, so every implementor must define all of them,
 * and adding a method breaks each implementing class.
 */
package jp.co.bravino.LiveChatService;

import java.util.HashMap;

/**
 * Receives the events that LiveChatCallback_v2 passes on from the message server and the video streams.
 */
public interface LiveChatCallbackDelegate {
    public void recvRegistrationOK();
    public void recvRegistrationFailed();
    public void recvNotRegistration();
    public void recvBye();
    public void recvCancel();
    public void recvDistributionStartOK();
    public void recvDistributionStartFailed();
    public void recvDistributionStopOK();
    public void recvDistributionStopFailed();
    public void recvListenStartOK();
    public void recvListenStartFailed();
    public void recvListenStopOK();
    public void recvListenStopFailed();
    public void recvLiveTalkCall(String username);
    public void recvLiveTalkCallOK();
    public void recvLiveTalkCallFailed();
    public void recvLiveTalkAccept(HashMap<String,String> talkInfo);
    public void recvLiveTalkAcceptOK(HashMap<String,String> talkInfo);
    public void recvLiveTalkAcceptFailed();
    public void recvQualify();
    /**
     * The codec comes as a bare int, and this interface fixes no range of values for it, so
     * implementors take it as passed.
     */
    public void recvOrderReDistribution(int videoCodec);
    public void recvReDistributionOK();
    public void recvReDistributionFailed();
    public void recvOrderReListen(int videoCodec);
    public void recvReListenOK();
    public void recvReListenFailed();
    public void recvOtherFailed();
    public void recvMsgMethodError();
    public void registrationTimeout();
    public void distributionnStartTimeout();
    public void listenStartTimeout();
    public void msgCallStateChanged();
    public void msgDstrStateChanged();
    public void msgViewStateChanged();
    public void msgSocketError();
    public void dstrStartError();
    public void viewStartError();
    public void msgSocketStopped();
    public void videoRecvSocketStopped();
    public void audioRecvSocketStopped();
    public void videoSendSocketStopped();
    public void videoDataRecved();
    public void audioDataRecved();
    public void recvOpenDistribution(MsgInfo msgInfo);
    public void recvCloseDistribution();
    public void recvOpenLiveView(MsgInfo msgInfo);
    public void recvCloseLiveView();
    public void recvChgViewQuality(boolean upQuality);
    /**
     * Both draw methods take a byte array with no length or size argument, so the receiver must
     * treat the whole array as the data.
     */
    public void recvDrawPlayerView(byte[] buf);
    public void recvDrawRecorderView(byte[] buf);
}
