/*
 * Declares the callback contract for received signalling messages, a no-op implementation of it
 * and a serializable holder for connection settings. The delegate is told of start and stop
 * requests with their echo values, errors with an end code and text, remote offer and answer SDP,
 * and option messages as parsed JSON. The settings holder only stores values.
 */
package org.bradarex.apprtc;

import java.io.Serializable;

import org.json.JSONObject;

public class WebRTCMessageHandler {
    private static final String TAG = WebRTCMessageHandler.class.getSimpleName();

    private static final String change_peer_quality = "change_peer_quality";

    private static final String OS_NAME = "android";
    private static final String deliminater = "\r\n";

    /**
     * Each method reports one kind of received message; offer and answer hand over the raw SDP
     * string for the media side to apply.
     */
    public interface WebRTCMessageHandlerDelegate {
        /**
         * WebRTC送信開始のメッセージを受信したときに呼ばれる。
         *
         * @param echo echo値
         */
        void webRTCMessageHandlerDidReceiveStartCode(int echo);

        /**
         * WebRTC送信停止のメッセージを受信したときに呼ばれる。
         *
         * @param echo echo値
         */
        void webRTCMessageHandlerDidReceiveStopCode(int echo);

        /**
         * エラーメッセージを受信したときに呼ばれる。
         *
         * @param endCode  エラーコード
         * @param message  エラーの説明、または受信したメッセージ
         */
        void webRTCMessageHandlerDidReceiveErrorCode(WebRTCConfig.ESWebRTCEndCode endCode, String message);

        /**
         * offerメッセージを受信したときに呼ばれる。
         *
         * @param sdp remote offer のsdp
         */
        void webRTCMessageHandlerDidReceiveOffer(String sdp);

        /**
         * answerメッセージを受信したときに呼ばれる。
         *
         * @param sdp remote answer のsdp
         */
        void webRTCMessageHandlerDidReceiveAnswer(String sdp);

        /**
         * optionメッセージを受信したときに呼ばれる。
         *
         * @param jsonObj 受信したoptionメッセージ (例: {"name":"change_peer_quality","resolution":{"width":720,"height":480},"userType":"cti"})
         */
        void webRTCMessageHandlerDidReceiveOption(JSONObject jsonObj);
    }


    /**
     * Ignores every message; being public and static, it can be created without an enclosing
     * handler instance.
     */
    public static class NullDelegate implements WebRTCMessageHandlerDelegate {
        @Override
        public void webRTCMessageHandlerDidReceiveStartCode(int echo) {

        }

        @Override
        public void webRTCMessageHandlerDidReceiveStopCode(int echo) {

        }

        @Override
        public void webRTCMessageHandlerDidReceiveErrorCode(WebRTCConfig.ESWebRTCEndCode endCode, String message) {

        }

        @Override
        public void webRTCMessageHandlerDidReceiveOffer(String sdp) {

        }

        @Override
        public void webRTCMessageHandlerDidReceiveAnswer(String sdp) {

        }

        @Override
        public void webRTCMessageHandlerDidReceiveOption(JSONObject jsonObj) {

        }
    }

    /**
     * Connection settings; localName is public while the other fields are package-private. Strings
     * default to empty except userType, which stays null unless set, and both bandwidth arrays
     * default to null.
     */
    public static class WebRTCMessageParameter implements Serializable {

        String url = "";
        public String localName = "";
        String authorizationCode = "";
        String peerName = "";
        String roomId = "";
        String peepId = "";
        String userType;

        int localBandwidth = 0;

        /**
         * Kept apart from remoteBandwidthsString; the constructor takes both arrays as given.
         */
        int[] remoteBandwidths = null;

        String[] remoteBandwidthsString = null;


        public WebRTCMessageParameter() {
        }

        public WebRTCMessageParameter(
                String url,
                String localName,
                String authorizationCode,
                String peerName,
                String roomId,
                String peepId,
                int localBandwidth,
                int[] remoteBandwidths,
                String[] remoteBandwidthsString,
                String userType
        ) {
            // Arrays are stored by reference, so later changes the caller makes to them are seen
            // here.
            this.url = url;
            this.localName = localName;
            this.authorizationCode = authorizationCode;
            this.peerName = peerName;
            this.roomId = roomId;
            this.peepId = peepId;
            this.localBandwidth = localBandwidth;
            this.remoteBandwidths = remoteBandwidths;
            this.remoteBandwidthsString = remoteBandwidthsString;
            this.userType = userType;
        }
    }

}
