/*
 * Stands in for a missing delegate: it implements LiveChatCallbackDelegate with methods that
 * ignore their arguments and only write one fixed info line through LogUtil. LiveChatCallback_v2
 * keeps one instance as its starting and fallback delegate, so events that arrive with no real
 * delegate set are logged instead of failing on a null reference.
 */
package jp.co.bravino.LiveChatService;

import java.util.HashMap;

import jp.co.bravino.Util.LogUtil;

public class LiveChatCallbackDelegateNull implements LiveChatCallbackDelegate{
    /**
     * Every callback logs this same tag and text, so the log does not show which event arrived.
     */
    private void log(){
        LogUtil.i("LiveChatCallbackDelegate", "LiveChatCallbackDelegate is null");
    }

    @Override
    public void recvRegistrationOK() {
        log();
    }

    @Override
    public void recvRegistrationFailed() {
        log();
    }

    @Override
    public void recvNotRegistration() {
        log();
    }

    @Override
    public void recvBye() {
        log();
    }

    @Override
    public void recvCancel() {
        log();
    }

    @Override
    public void recvDistributionStartOK() {
        log();
    }

    @Override
    public void recvDistributionStartFailed() {
        log();
    }

    @Override
    public void recvDistributionStopOK() {
        log();
    }

    @Override
    public void recvDistributionStopFailed() {
        log();
    }

    @Override
    public void recvListenStartOK() {
        log();
    }

    @Override
    public void recvListenStartFailed() {
        log();
    }

    @Override
    public void recvListenStopOK() {
        log();
    }

    @Override
    public void recvListenStopFailed() {
        log();
    }

    /**
     * username is ignored, as are the arguments of every other method here.
     */
    @Override
    public void recvLiveTalkCall(String username) {
        log();
    }
    @Override
    public void recvLiveTalkCallOK() {
        log();
    }
    @Override
    public void recvLiveTalkCallFailed() {
        log();
    }
    @Override
    public void recvLiveTalkAccept(HashMap<String,String> talkInfo) {
        log();
    }
    @Override
    public void recvLiveTalkAcceptOK(HashMap<String,String> talkInfo) {
        log();
    }

    @Override
    public void recvLiveTalkAcceptFailed() {
        log();
    }

    @Override
    public void recvQualify() {
        log();
    }

    @Override
    public void recvOrderReDistribution(int videoCodec) {
        log();
    }

    @Override
    public void recvReDistributionOK() {
        log();
    }

    @Override
    public void recvReDistributionFailed() {
        log();
    }

    @Override
    public void recvOrderReListen(int videoCodec) {
        log();
    }

    @Override
    public void recvReListenOK() {
        log();
    }

    @Override
    public void recvReListenFailed() {
        log();
    }

    @Override
    public void recvOtherFailed() {
        log();
    }

    @Override
    public void recvMsgMethodError() {
        log();
    }

    /**
     * Timeouts, state changes and socket events below are handled the same way: one log line and
     * nothing more.
     */
    @Override
    public void registrationTimeout() {
        log();
    }

    @Override
    public void distributionnStartTimeout() {
        log();
    }

    @Override
    public void listenStartTimeout() {
        log();
    }

    @Override
    public void msgCallStateChanged() {
        log();
    }

    @Override
    public void msgDstrStateChanged() {
        log();
    }

    @Override
    public void msgViewStateChanged() {
        log();
    }

    @Override
    public void msgSocketError() {
        log();
    }

    @Override
    public void dstrStartError() {
        log();
    }

    @Override
    public void viewStartError() {
        log();
    }

    @Override
    public void msgSocketStopped() {
        log();
    }

    @Override
    public void videoRecvSocketStopped() {
        log();
    }

    @Override
    public void audioRecvSocketStopped() {
        log();
    }

    @Override
    public void videoSendSocketStopped() {
        log();
    }

    @Override
    public void videoDataRecved() {
        log();
    }

    @Override
    public void audioDataRecved() {
        log();
    }

    /**
     * msgInfo is not inspected, so a distribution or view open with no delegate set leaves only
     * the generic log line.
     */
    @Override
    public void recvOpenDistribution(MsgInfo msgInfo) {
        log();
    }

    @Override
    public void recvCloseDistribution() {
        log();
    }

    @Override
    public void recvOpenLiveView(MsgInfo msgInfo) {
        log();
    }

    @Override
    public void recvCloseLiveView() {
        log();
    }

    @Override
    public void recvChgViewQuality(boolean upQuality) {
        log();
    }

    /**
     * Each draw call writes a log line, and the byte buffer is never read.
     */
    @Override
    public void recvDrawPlayerView(byte[] buf) {
        log();
    }

    @Override
    public void recvDrawRecorderView(byte[] buf) {
        log();
    }
}
