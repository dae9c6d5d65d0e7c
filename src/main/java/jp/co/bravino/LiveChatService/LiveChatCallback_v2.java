/*
 * Acts as a static dispatcher that the service package calls when events arrive. Each handler
 * writes an info log line and most forward to the current delegate. delegate is one static field
 * shared by every caller. It starts as the LiveChatCallbackDelegateNull instance, setDelegate
 * replaces it, and unsetDelegate restores the fallback, so events before setDelegate or after
 * unsetDelegate only reach the logger. Some handlers, such as onRecvCall, onRecvAccept and the Bye
 * and Cancel OK/Failed ones, only log. The delegate's recvLiveTalk* methods are reached only
 * through the onRecvLivetalk* handlers.
 */
package jp.co.bravino.LiveChatService;

import java.util.HashMap;

import jp.co.bravino.Util.LogUtil;

public class LiveChatCallback_v2 {
    private static final String TAG_NAME = "LiveChatCallback_v2";

    /**
     * One shared fallback object, reused by every unsetDelegate call.
     */
    private static LiveChatCallbackDelegate nullDelegate = new LiveChatCallbackDelegateNull();
    private static LiveChatCallbackDelegate delegate = nullDelegate;

    /**
     * No null check: after setDelegate(null), every handler that calls the delegate throws
     * NullPointerException until a delegate is set again.
     */
    public static void setDelegate(LiveChatCallbackDelegate target) {
        delegate = target;
    }
    public static void unsetDelegate() {
        delegate = nullDelegate;
    }

    /**
     * ユーザ登録成功時
     */
    protected static void onRecvRegistrationOK() {
        LogUtil.i(TAG_NAME, "onRegistrationDone");
        delegate.recvRegistrationOK();
    }  /* end of onRecvRegistrationOK */

    /**
     * ユーザ登録失敗時
     */
    protected static void onRecvRegistrationFailed() {
        LogUtil.i(TAG_NAME, "onRecvRegistrationFailed");
        delegate.recvRegistrationFailed();
    }  /* end of onRecvRegistrationFailed */

    /**
     * ユーザ未登録時
     */
    protected static void onRecvNotRegistration() {
        LogUtil.i(TAG_NAME, "onRecvNotRegistration");
        delegate.recvNotRegistration();
    }  /* end of onRecvNotRegistration */

    /**
     * ライブトークコール受信時
     * @param uid
     */
    protected static void onRecvCall(String uid) {
        // Logs only; uid is unused. The delegate's recvLiveTalkCall is reached from
        // onRecvLivetalkCall, not from here.
        LogUtil.i(TAG_NAME, "onRecvCall");
    }   /* end of onRecvCall */

    /**
     * ライブトークコールOK受信時
     */
    protected static void onRecvCallOK() {
        // Like the other onRecvCall and onRecvAccept variants, this reaches no delegate method.
        LogUtil.i(TAG_NAME, "onRecvCallOK");
    }  /* end of onRecvCallOK */

    /**
     * ライブトークコール失敗時
     */
    protected static void onRecvCallFailed() {
        LogUtil.i(TAG_NAME, "onRecvCallFailed");
    }  /* end of onRecvCallFailed */

    /**
     * ライブトークアクセプト受信時
     * @param uid
     */
    protected static void onRecvAccept(String uid) {
        LogUtil.i(TAG_NAME, "onRecvAccept");
    }  /* end of onRecvAccept */

    /**
     * ライブトークアクセプトOK受信時
     */
    protected static void onRecvAcceptOK() {
        LogUtil.i(TAG_NAME, "onRecvAcceptOK");
    }

    /**
     * ライブトークアクセプト失敗時
     */
    protected static void onRecvAcceptFailed() {
        LogUtil.i(TAG_NAME, "onRecvAcceptFailed");
    }  /* end of onRecvAcceptFailed */

    /**
     * ライブトークMSGバイ受信時
     */
    protected static void onRecvBye() {
        // Only the Bye itself reaches the delegate; onRecvByeOK and onRecvByeFailed below just
        // log.
        LogUtil.i(TAG_NAME, "onRecvBye");
        delegate.recvBye();
    }  /* end of onRecvBye */

    /**
     * ライブトークMSGバイOK受信時
     */
    protected static void onRecvByeOK() {
        LogUtil.i(TAG_NAME, "onRecvByeOK");
    }  /* end of onRecvByeOK */

    /**
     * ライブトークMSGバイ失敗受信時
     */
    protected static void onRecvByeFailed() {
        LogUtil.i(TAG_NAME, "onRecvByeFailed");
    }  /* end of onRecvByeFailed */

    /**
     * ライブトークキャンセル受信時
     */
    protected static void onRecvCancel() {
        // As with Bye, only the Cancel itself is forwarded; its OK and Failed replies only log.
        LogUtil.i(TAG_NAME, "onRecvCancel");
        delegate.recvCancel();
    }  /* end of onRecvCancel */

    /**
     * ライブトークキャンセルOK受信時
     */
    protected static void onRecvCancelOK() {
        LogUtil.i(TAG_NAME, "onRecvCancelOK");
    }

    /**
     * ライブトークキャンセル失敗受信時
     */
    protected static void onRecvCancelFailed() {
        LogUtil.i(TAG_NAME, "onRecvCancelFailed");
    }  /* end of onRecvCancelFailed */

    /**
     * ユーザ配信開始OK受信時
     */
    protected static void onRecvDistributionStartOK() {
        LogUtil.i(TAG_NAME, "onRecvDistributionStartOK");
        delegate.recvDistributionStartOK();
    }  /* end of onRecvDistributionStartOK */

    /**
     * ユーザ配信開始失敗受信時
     */
    protected static void onRecvDistributionStartFailed() {
        LogUtil.i(TAG_NAME, "onRecvDistributionStartFailed");
        delegate.recvDistributionStartFailed();
    }

    /***
     * ユーザ配信終了OK受信時
     */
    protected static void onRecvDistributionStopOK() {
        LogUtil.i(TAG_NAME, "onRecvDistributionStopOK");
        delegate.recvDistributionStopOK();
    }

    /***
     * ユーザ配信終了受信失敗時
     */
    protected static void onRecvDistributionStopFailed() {
        LogUtil.i(TAG_NAME, "onRecvDistributionStopFailed");
        delegate.recvDistributionStopFailed();
    }

    /***
     * ユーザ視聴開始OK受信時
     */
    protected static void onRecvListenStartOK() {
        LogUtil.i(TAG_NAME, "onRecvListenStartOK");
        delegate.recvListenStartOK();
    }

    /***
     * ユーザ視聴開始失敗受信時
     */
    protected static void onRecvListenStartFailed() {
        LogUtil.i(TAG_NAME, "onRecvListenStartFailed");
        delegate.recvListenStartFailed();
    }  /* end of onRecvListenStartFailed */

    /***
     * ユーザ視聴終了OK受信時
     */
    protected static void onRecvListenStopOK() {
        LogUtil.i(TAG_NAME, "onRecvListenStopOK");
        delegate.recvListenStopOK();
    }

    /**
     * ユーザ視聴終了失敗受信時
     */
    protected static void onRecvListenStopFailed() {
        LogUtil.i(TAG_NAME, "onRecvListenStopFailed");
        delegate.recvListenStopFailed();
    }  /* end of onRecvListenStopFailed */


    /***
     * Live Talk Call
     * @param uid
     */
    protected static void onRecvLivetalkCall(String uid) {
        LogUtil.i(TAG_NAME, "onRecvLivetalkCall");
        delegate.recvLiveTalkCall(uid);
    }

    protected static void onRecvLivetalkCallOK() {
        LogUtil.i(TAG_NAME, "onRecvLivetalkCallOK");
        delegate.recvLiveTalkCallOK();
    }

    protected static void onRecvLivetalkCallFailed() {
        LogUtil.i(TAG_NAME, "onRecvLivetalkCallFailed");
        delegate.recvLiveTalkCallFailed();
    }

    /**
     * talkInfo goes to the delegate as the same map reference, so changes the delegate makes are
     * seen by the caller.
     */
    protected static void onRecvLivetalkAccept(HashMap<String,String> talkInfo) {
        LogUtil.i(TAG_NAME, "onRecvLivetalkAccept");
        delegate.recvLiveTalkAccept(talkInfo);
    }

    protected static void onRecvLivetalkAcceptOK(HashMap<String,String> talkInfo) {
        LogUtil.i(TAG_NAME, "onRecvLivetalkAcceptOK");
        delegate.recvLiveTalkAcceptOK(talkInfo);
    }

    protected static void onRecvLivetalkAcceptFailed() {
        LogUtil.i(TAG_NAME, "onRecvLivetalkAcceptFailed");
        delegate.recvLiveTalkAcceptFailed();
    }

    /**
     * The only forwarding handler in this class that writes no log line of its own.
     */
    protected static void onRecvQualify() {
        delegate.recvQualify();
    }

    /***
     * 配信品質変更指示受信時（ビデオ側のみ通知）
     */
    protected static void onRecvOrderReDistribution(int audSizeLvl, int vidSizeLvl) {
        // Only the video level is logged and forwarded; audSizeLvl is dropped. For example, (2, 5)
        // logs "onRecvOrderReDistribution:5" and calls recvOrderReDistribution(5).
        LogUtil.i(TAG_NAME, "onRecvOrderReDistribution:" + vidSizeLvl);
        delegate.recvOrderReDistribution(vidSizeLvl);
    }

    protected static void onRecvReDistributionOK() {
        LogUtil.i(TAG_NAME, "onRecvReDistributionOK");
        delegate.recvReDistributionOK();
    }

    protected static void onRecvReDistributionFailed() {
        LogUtil.i(TAG_NAME, "onRecvReDistributionFailed");
        delegate.recvReDistributionFailed();
    }

    /***
     * 視聴品質変更指示受信時（ビデオ側のみ通知）
     */
    protected static void onRecvOrderReListen(int audioQuality, int videoQuality) {
        // As with redistribution, audioQuality is dropped. For (1, 3), the log ends in ":3" and
        // the delegate gets 3.
        LogUtil.i(TAG_NAME, "onRecvOrderReListen:" + videoQuality);
        delegate.recvOrderReListen(videoQuality);
    }

    protected static void onRecvReListenOK() {
        LogUtil.i(TAG_NAME, "onRecvReListenOK");
        delegate.recvReListenOK();
    }

    protected static void onRecvReListenFailed() {
        LogUtil.i(TAG_NAME, "onRecvReListenFailed");
        delegate.recvReListenFailed();
    }

    protected static void onRecvOtherFailed() {
        LogUtil.i(TAG_NAME, "onRecvOtherFailed");
        delegate.recvOtherFailed();
    }

    /**
     * An unrecognised message method type is reported to the delegate as recvMsgMethodError.
     */
    protected static void onRecvOtherMethodType() {
        LogUtil.i(TAG_NAME, "onRecvOtherMethodType");
        delegate.recvMsgMethodError();
    }

    protected static void onRegistrationTimeout(){
        LogUtil.i(TAG_NAME, "onRegistrationTimeout");
        delegate.registrationTimeout();
    }

    protected static void onDistributionStartTimeout(){
        LogUtil.i(TAG_NAME, "onDistributionStartTimeout");
        // The delegate method name has a doubled n, and any implementer must match that spelling.
        delegate.distributionnStartTimeout();
    }

    protected static void onListenStartTimeout(){
        LogUtil.i(TAG_NAME, "onListenStartTimeout");
        delegate.listenStartTimeout();
    }

    protected static void onMsgCallStateChanged(){
        LogUtil.i(TAG_NAME, "onMsgCallStateChanged");
        delegate.msgCallStateChanged();
    }

    protected static void onDstrStateChanged(){
        LogUtil.i(TAG_NAME, "onDstrStateChanged");
        delegate.msgDstrStateChanged();
    }

    protected static void onViewStateChanged(){
        LogUtil.i(TAG_NAME, "onViewStateChanged");
        delegate.msgViewStateChanged();
    }

    protected static void onMsgSocketError(){
        LogUtil.i(TAG_NAME, "onMsgSocketError");
        delegate.msgSocketError();
    }

    protected static void onDstrStartError(){
        LogUtil.i(TAG_NAME, "onDstrStartError");
        delegate.dstrStartError();
    }

    /**
     * The listen-side error is reported under the delegate's view naming, as viewStartError.
     */
    protected static void onListenStartError(){
        LogUtil.i(TAG_NAME, "onListenStartError");
        delegate.viewStartError();
    }

    protected static void onStoppedMsgSocket(){
        LogUtil.i(TAG_NAME, "onStoppedMsgSocket");
        delegate.msgSocketStopped();
    }

    protected static void onStoppedVideoRecvSocket(){
        LogUtil.i(TAG_NAME, "onStoppedVideoRecvSocket");
        delegate.videoRecvSocketStopped();
    }

    protected static void onStoppedAudioRecvSocket(){
        LogUtil.i(TAG_NAME, "onStoppedAudioRecvSocket");
        delegate.audioRecvSocketStopped();
    }

    protected static void onStoppedVideoSendSocket(){
        LogUtil.i(TAG_NAME, "onStoppedVideoSendSocket");
        delegate.videoSendSocketStopped();
    }


    /***
     * ビデオデータ受信時
     */
    protected static void onRecvVideoData(){
        LogUtil.i(TAG_NAME, "onRecvVideoData");
        delegate.videoDataRecved();
    }

    /***
     * オーディオデータ受信時
     */
    protected static void onRecvAudioData(){
        LogUtil.i(TAG_NAME, "onRecvAudioData");
        delegate.audioDataRecved();
    }


    /**
     * msgInfo is passed as the same reference, and the close variants below carry no data.
     */
    protected static void onStartDistribution(MsgInfo msgInfo) {
        LogUtil.i(TAG_NAME, "onStartDistribution");
        delegate.recvOpenDistribution(msgInfo);
    }

    protected static void onStopDistribution() {
        LogUtil.i(TAG_NAME, "onStopDistribution");
        delegate.recvCloseDistribution();
    }

    protected static void onStartLiveView(MsgInfo msgInfo) {
        LogUtil.i(TAG_NAME, "onStartLiveView");
        delegate.recvOpenLiveView(msgInfo);
    }

    protected static void onStopLiveView() {
        LogUtil.i(TAG_NAME, "onStopLiveView");
        delegate.recvCloseLiveView();
    }

    /**
     * b_up arrives at the delegate as its upQuality argument.
     */
    protected static void onChgViewQuality(boolean b_up){
        LogUtil.i(TAG_NAME, "onChgViewQuality");
        delegate.recvChgViewQuality(b_up);
    }

    /**
     * Unlike the handlers above, both draw methods are public and write no log line here; buf goes
     * to the delegate as it is. With no delegate set, the fallback still logs each call.
     */
    public static void onDrawPlayerView(byte[] buf) {
        delegate.recvDrawPlayerView(buf);
    }

    public static void onDrawRecorderView(byte[] buf) {
        delegate.recvDrawRecorderView(buf);
    }
}
