/*
 * Acts as one process-wide facade that builds and holds three controllers and forwards each public
 * call to one of them: MsgCtrler_v2 for message exchange with the server, LiveDstrCtrler_v2 for
 * sending, and LiveViewCtrler_v2 for viewing. initializeImageManager must run before any other
 * instance method, because every forwarder dereferences a controller field without a null check.
 * finalizeImageManager is the only instance method that checks for null fields. Status and quality
 * getters all read from the message controller, not from the send or view controllers.
 */
package jp.co.bravino.LiveChatApi;

import jp.co.bravino.LiveChatService.LiveDstrCtrler_v2;
import jp.co.bravino.LiveChatService.LiveViewCtrler_v2;
import jp.co.bravino.LiveChatService.MsgCtrler_v2;

/**
 * ライブ画像送信受信管理クラス
 *
 */
public class LiveChatManager {
    /***
     * 自分自身
     */
    private static LiveChatManager instance = new LiveChatManager();

    /**
     * These stay null until initializeImageManager runs, and each call to it replaces all three
     * with new objects.
     */
    private MsgCtrler_v2 msgCtrler_v2;
    private LiveViewCtrler_v2 viewCtrler_v2;
    private LiveDstrCtrler_v2 dstrCtrler_v2;

    /***
     * デフォルトコンストラクタ
     */
    private LiveChatManager() {

    }
    /***
     * シングルトンパターンで実装
     * @return LiveChatManager
     */
    public synchronized static LiveChatManager sharedImageInstance() {
        // The static field is already set when the class loads, so this branch runs only if
        // instance is null; synchronized stops two threads from each building a manager in that
        // case.
        if (instance == null) {
            instance = new LiveChatManager();
        }
        return instance;
    }


    /**
     * Only the message controller takes the server address and port here, and it gets msgType at
     * once. The send and view controllers get their server and port later, in
     * openImageDistribution and openImageLiveView.
     */
    public void initializeImageManager(String serverIP, int serverPort, LiveChatConst.MSG_TYPE msgType) {

        this.msgCtrler_v2 = new MsgCtrler_v2(serverIP, serverPort);
        this.msgCtrler_v2.setMsgType(msgType);
        this.dstrCtrler_v2 = new LiveDstrCtrler_v2();
        this.viewCtrler_v2 = new LiveViewCtrler_v2();

    }/* end of initializeImageManager */

    /**
     * Stops message, send and view in that order. The null checks let this run before
     * initializeImageManager without throwing. The fields are not cleared, so later calls still
     * reach the stopped controllers.
     */
    public void finalizeImageManager() {

        if (this.msgCtrler_v2 != null) this.msgCtrler_v2.stop();
        if (this.dstrCtrler_v2 != null) this.dstrCtrler_v2.sendStop();
        if (this.viewCtrler_v2 != null) this.viewCtrler_v2.recvStop();
    }

    /***
     * ユーザーが通常配信中に画像配信を開始
     * @param videoServer
     * @param videoPort
     * @param videoCodecType
     */
    public void openImageDistribution(String uid, String videoServer, int videoPort, int videoCodecType) {
        // prepare gets uid and codec type before sendStart gets the server and port;
        // openImageLiveView keeps the same order.
        this.dstrCtrler_v2.prepare(uid, videoCodecType);
        this.dstrCtrler_v2.sendStart(videoServer, videoPort);
    }

    /***
     * ユーザーが通常配信中に画像配信を終了
     */
    public void closeImageDistribution() {
        this.dstrCtrler_v2.sendStop();
    }

    /***
     * 画像解像度を設定
     * @param pictureLevel
     */
    public void setImageVideoRecorderPictureLevel(int pictureLevel){
        this.dstrCtrler_v2.setVideoRecorderPictureLevel(pictureLevel);
    }


    /***
     * ユーザーが画像配信中のライブを視聴開始
     * @param uid
     * @param userid
     * @param videoServer
     * @param videoPort
     * @param videoCodecType
     */
    public void openImageLiveView(String uid, String userid, String videoServer, int videoPort, int videoCodecType) {
        // Same order as openImageDistribution, with the extra userid passed to prepare.
        this.viewCtrler_v2.prepare(uid, userid, videoCodecType);
        this.viewCtrler_v2.recvStart(videoServer, videoPort);
    }

    /***
     * ユーザーが画像配信中のライブを視聴停止
     */
    public void closeImageLiveView() {
        this.viewCtrler_v2.recvStop();
    }

    /***
     * ユーザネームを設定
     * @param userName ユーザ名
     */
    public void setImageUsername(String userName) {
        this.msgCtrler_v2.setUserName(userName);
    }

    /***
     * パスワードを設定
     * @param pass パスワード
     */
    public void setImagePass(String pass) {
        this.msgCtrler_v2.setPass(pass);
    }

    /***
     * メッセージ通信ステータスを獲得
     * @return MSG_CALL_STATE
     */
    public LiveChatConst.MSG_CALL_STATE getImageMsgCallState() {
        // The three state getters all come from the message controller.
        return this.msgCtrler_v2.getMsgState();
    }

    /***
     * メッセージ配信通信ステータスを獲得
     * @return MSG_DSTR_STATE
     */
    public LiveChatConst.MSG_DSTR_STATE getImageMsgDstrState() {
        return this.msgCtrler_v2.getDstrState();
    }

    /***
     *  メッセージ視聴通信ステータスを獲得
     * @return MSG_VIEW_STATE
     */
    public LiveChatConst.MSG_VIEW_STATE getImageMsgViwState() {
        return this.msgCtrler_v2.getViewState();
    }

    /***
     * 配信画像品質を獲得
     * @return int
     */
    public int getImageDstrQualify() {
        // Same call as getImageDstrQuality; both spellings forward to getVideoCodecTypeDstr.
        return this.msgCtrler_v2.getVideoCodecTypeDstr();
    }

    /***
     * 視聴画像品質を獲得
     * @return int
     */
    public int getImageViewQualify() {
        // Same call as getImageViewQuality; both forward to getVideoCodecTypeView.
        return this.msgCtrler_v2.getVideoCodecTypeView();
    }

    /***
     * ユーザを登録
     * @param userName ユーザ名
     */
    public void liveImageRegister(String userName) {
        try {
            // Blocks the calling thread for 1000 ms before registering. If interrupted, the stack
            // trace is printed and registration still goes ahead.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        this.msgCtrler_v2.msgRegister(userName);

    }

    /***
     * 画像配信を開始
     * @param videoCodeType int
     */
    public void liveImageDstrStart(int videoCodeType) {
        this.msgCtrler_v2.msgDistributionStart(videoCodeType);
    }

    /***
     * 画像配信を停止
     */
    public void liveImageDstrStop() {
        this.msgCtrler_v2.msgDistributionStop();
    }

    /***
     * ユーザー視聴開始
     * @param uid
     */
    public void liveImageViewStart(String uid) {
        this.msgCtrler_v2.msgListenStart(uid);
    }

    /***
     * ユーザー視聴停止
     * @param uid
     */
    public void liveImageViewStop(String uid) {
        this.msgCtrler_v2.msgListenStop(uid);
    }

    /***
     * ライブトークコール
     * @param uid
     * @param videoCodeType
     * @param callID
     */
    public void liveImageTalkCall(String uid, int videoCodeType, String callID) {
        this.msgCtrler_v2.msgLivetalkCall(uid, videoCodeType, callID);
    }

    /***
     * ライブトークキャンセルコール
     * @param uid
     * @param callID
     */
    public void liveImageTalkCancel(String uid, String callID) {
        this.msgCtrler_v2.msgCancel(uid, callID);
    }

    /***
     * ライブトークストップ
     * @param uid
     * @param callID
     */
    public void liveImageTalkStop(String uid, String callID) {
        // Sends the same msgBye as liveImageTalkDecline, so a stop and a decline look the same at
        // this layer.
        this.msgCtrler_v2.msgBye(uid, callID);
    }

    /***
     * ライブトークアクセプト
     * @param uid
     * @param callID
     */
    public void liveImageTalkAccept(String uid, String callID) {
        this.msgCtrler_v2.msgLivetalkAccept(uid, callID);
    }

    /***
     * ライブトークデクレイン
     * @param uid
     * @param callID
     */
    public void liveImageTalkDecline(String uid, String callID) {
        this.msgCtrler_v2.msgBye(uid, callID);
    }

    /***
     * 画像品質をアップ/ダウン
     * @param pictureLevel
     */
    public void liveImageReDistribution(int pictureLevel) {
        // Goes through the message controller, unlike setImageVideoRecorderPictureLevel, which
        // sets the level on the send controller directly.
        this.msgCtrler_v2.msgReDistribution(pictureLevel);
    }

    /***
     * 受信・視聴画像品質アップ
     * @param quality
     */
    public void liveImageReListen(int quality) {
        this.msgCtrler_v2.msgReListen(quality);
    }

    /***
     * 配信画像品質を獲得
     * @return int
     */
    public int getImageDstrQuality() {
        return this.msgCtrler_v2.getVideoCodecTypeDstr();
    }

    /***
     * 視聴画像品質を獲得
     * @return int
     */
    public int getImageViewQuality() {
        return this.msgCtrler_v2.getVideoCodecTypeView();
    }

    /**
     * This method and the camera controls below forward to the send controller, so
     * initializeImageManager must already have run.
     */
    public void pauseImageVideoSend(){
        this.dstrCtrler_v2.pauseVideoSend();
    }

    public void restartVideoSend(){
        this.dstrCtrler_v2.restartVideoSend();
    }

    public void changeCameraPosition(boolean front_camera){
        this.dstrCtrler_v2.changeCameraPosition(front_camera);
    }

    public void changeCameraOrientation(int angle){
        this.dstrCtrler_v2.changeCameraOrientation(angle);
    }

    public void forceToReopenCamera(){
        this.dstrCtrler_v2.forceToReopenCamera();
    }
}
