/*
 * Obtains and releases SIP and WebRTC account data through a PHP web API. Each private request
 * method builds a parameter map that holds the server function name and the device's log UUID. It
 * sends the map through CommonUtils.requestToPHPServerOnThread, repeats the request while the
 * reply is empty, and parses the JSON reply into a string map. The public methods accept a reply
 * only when its "result" entry is "0" and return null or false otherwise. getDummySipInfo also
 * copies the reply's fields into a SipParam, and every call returns only after a reply arrives or
 * the retries run out.
 */
package jp.garvafen.keypad.dialactivity;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

import jp.co.bravino.a9softphoneapi.A9SoftPhoneUtil;
import jp.garvafen.keypad.CommonUtils;

public class SipAccount {
    public static final String KEY_OF_PHONE_CALL_FALSE = "0";
    public static final String KEY_OF_RESULT_DUMMY = "2";
    public static final String KEY_OF_RESULT_FALSE = "0";
    public static final String KEY_OF_RESULT_TRUE = "1";
    /**
     * Keys of entries in the parsed server reply; KEY_OF_SIPACCOUNT_USERNAME also names the
     * request parameter in the release calls.
     */
    public static final String KEY_OF_SIPACCOUNT_ADDR = "sip_addr";
    public static final String KEY_OF_SIPACCOUNT_PASS = "sip_pass";
    public static final String KEY_OF_SIPACCOUNT_PORT = "sip_port";
    public static final String KEY_OF_SIPACCOUNT_SIP_URI = "sip_uri";
    public static final String KEY_OF_SIPACCOUNT_TCP = "sip_tcp";
    public static final String KEY_OF_SIPACCOUNT_USERNAME = "sip_username";
    public static final String KEY_OF_SIPACCOUNT_USE_AEC = "use_aec";
    public static final String KEY_OF_SIPACCOUNT_USE_AGC = "use_agc";
    public static final String KEY_OF_SIPACCOUNT_USE_NS = "use_ns";
    public static final String KEY_OF_SIPACCOUNT_WEBSOCKET_URI = "websocket_uri";
    public static final String KEY_OF_SIP_CODEC = "sip_codec";
    private static final String URL_GET_SIP_INFO = "http://sip.provider.example/sphone/keypad_api/sp_api.php";
    private static final String URL_GET_SIP_INFO_DEV = "http://203.0.113.10/sphone/mgi_v2/sp_api.php";
    private static final int URL_PHP_TIMEOUT = 5;

    /**
     * Connection settings for one SIP account, filled from a server reply by getDummySipInfo. As a
     * non-static inner class it needs a SipAccount instance to be created. A field the reply does
     * not set keeps its default: empty strings, port 5060 (the standard SIP port), UDP rather than
     * TCP, codec type 3 and DTMF type 2.
     */
    public class SipParam {
        private int codecType = 3;
        private int dtmfType = 2;
        private String pass = "";
        private int port = 5060;
        private String username = "";
        private boolean useTcp = false;

        public String getUsername() {
            return this.username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPass() {
            return this.pass;
        }

        public void setPass(String pass) {
            this.pass = pass;
        }

        public String getAddr() {
            return this.addr;
        }

        public void setAddr(String addr) {
            this.addr = addr;
        }

        public int getPort() {
            return this.port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public boolean isUseTcp() {
            return this.useTcp;
        }

        public void setUseTcp(boolean useTcp) {
            this.useTcp = useTcp;
        }

        public int getDtmfType() {
            return this.dtmfType;
        }

        public void setDtmfType(int dtmfType) {
            this.dtmfType = dtmfType;
        }

        public int getCodecType() {
            return this.codecType;
        }

        public void setCodecType(int codecType) {
            this.codecType = codecType;
        }

        private String addr = "";
    }

    private class RequestInfo {
        public boolean isRequested;
        public String result;
    }

    /**
     * Returns null when there is no parsable reply or its result is not "0". On success the reply
     * must hold a numeric sip_port, since Integer.parseInt throws otherwise, and a sip_tcp entry.
     * TCP is chosen only for exactly "1", so "0" and "true" both mean UDP. The codec string is
     * mapped to a codec number by CommonUtils, and dtmfType is not taken from the reply, so it
     * stays 2.
     */
    public SipParam getDummySipInfo(Context appContext) {
        SipParam sipParam = null;
        HashMap<String, String> resultMap = allocDummySipInfo(appContext);
        if (resultMap != null) {
            String resultPhpServer = resultMap.get("result");
            if (resultPhpServer != null && resultPhpServer.equals("0")) {
                sipParam = new SipParam();
                sipParam.setUsername(resultMap.get(KEY_OF_SIPACCOUNT_USERNAME));
                sipParam.setAddr(resultMap.get(KEY_OF_SIPACCOUNT_ADDR));
                sipParam.setPass(resultMap.get(KEY_OF_SIPACCOUNT_PASS));
                sipParam.setPort(Integer.parseInt(resultMap.get(KEY_OF_SIPACCOUNT_PORT)));
                sipParam.setUseTcp(resultMap.get(KEY_OF_SIPACCOUNT_TCP).equals("1"));
                sipParam.setCodecType(CommonUtils.getAudioCodecWithServerValue(resultMap.get(KEY_OF_SIP_CODEC)));
            }
        }
        return sipParam;
    }

    /**
     * Allocates a WebRTC account and hands back the whole parsed reply, so callers can read any
     * key in it; null means no reply, or a result other than "0".
     */
    public HashMap<String, String> getProgSipInfo(Context appContext) {
        HashMap<String, String> result = null;
        HashMap<String, String> resultMap = allocWebRTCInfo(appContext);
        if (resultMap != null) {
            String resultPhpServer = resultMap.get("result");
            if (resultPhpServer != null && resultPhpServer.equals("0")) {
                result = resultMap;
            }
        }
        return result;
    }

    /**
     * A null userName returns false without contacting the server. The result is true only when
     * the WebRTC release reply carries result "0"; an empty or unparsable reply gives false.
     */
    public boolean releaseProgSipInfo(String userName, Context appContext) {
        boolean result = false;
        if (userName != null) {
            HashMap<String, String> resultMap = releaseWebRTCInfo(userName, appContext);
            if (resultMap != null) {
                String resultPhpServer = resultMap.get("result");
                if (resultPhpServer != null && resultPhpServer.equals("0")) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Calls dummy_alloc_sip_info and sends only the log UUID.
     */
    private HashMap<String, String> allocDummySipInfo(Context appContext) {
        String result = "";
        String url_get_sip_info = "http://sip.provider.example/sphone/keypad_api/sp_api.php";
        HashMap<String, String> parameter = new HashMap();
        parameter.put("function_name", "dummy_alloc_sip_info");
        parameter.put("uuid", A9SoftPhoneUtil.logUUID(appContext));
        result = requestToPHPServerOnThread(url_get_sip_info, parameter);
        // Retry budget: after the first request, tried counts from 9 down to 0 with one more
        // request each time, then reaches -1 and stops, so at most 11 requests go out. Any
        // non-empty reply ends the loop at once, even one whose result reports an error.
        int tried = 10;
        while (result.equals("")) {
            tried--;
            if (tried < 0) {
                break;
            }
            result = requestToPHPServerOnThread(url_get_sip_info, parameter);
        }
        // An empty string reaches the parser when all 11 requests came back empty; the public
        // callers treat a null map as failure.
        return CommonUtils.toResultMapFromJsonString(result);
    }

    /**
     * Same request and retry pattern as allocDummySipInfo, with the function name
     * mgi_alloc_sip_info.
     */
    private HashMap<String, String> allocProgSipInfo(Context appContext) {
        String result = "";
        String url_get_sip_info = "http://sip.provider.example/sphone/keypad_api/sp_api.php";
        HashMap<String, String> parameter = new HashMap();
        parameter.put("function_name", "mgi_alloc_sip_info");
        parameter.put("uuid", A9SoftPhoneUtil.logUUID(appContext));
        result = requestToPHPServerOnThread(url_get_sip_info, parameter);
        int tried = 10;
        while (result.equals("")) {
            tried--;
            if (tried < 0) {
                break;
            }
            result = requestToPHPServerOnThread(url_get_sip_info, parameter);
        }
        return CommonUtils.toResultMapFromJsonString(result);
    }

    /**
     * Release counterpart of allocProgSipInfo: it adds the user name to the parameters and calls
     * mgi_release_sip_info.
     */
    private HashMap<String, String> releaseSipInfo(String userName, Context appContext) {
        String result = "";
        String url_get_sip_info = "http://sip.provider.example/sphone/keypad_api/sp_api.php";
        HashMap<String, String> parameter = new HashMap();
        parameter.put("function_name", "mgi_release_sip_info");
        parameter.put(KEY_OF_SIPACCOUNT_USERNAME, userName);
        parameter.put("uuid", A9SoftPhoneUtil.logUUID(appContext));
        result = requestToPHPServerOnThread(url_get_sip_info, parameter);
        int tried = 10;
        while (result.equals("")) {
            tried--;
            if (tried < 0) {
                break;
            }
            result = requestToPHPServerOnThread(url_get_sip_info, parameter);
        }
        return CommonUtils.toResultMapFromJsonString(result);
    }

    /**
     * Unlike the SIP requests, this one also sends Build.MODEL as the device parameter;
     * getProgSipInfo reaches the server through it.
     */
    private HashMap<String, String> allocWebRTCInfo(Context appContext) {
        String result = "";
        String url_get_sip_info = "http://sip.provider.example/sphone/keypad_api/sp_api.php";
        HashMap<String, String> parameter = new HashMap();
        parameter.put("function_name", "webrtc_alloc_info");
        parameter.put("uuid", A9SoftPhoneUtil.logUUID(appContext));
        parameter.put("device", Build.MODEL);
        result = requestToPHPServerOnThread(url_get_sip_info, parameter);
        int tried = 10;
        while (result.equals("")) {
            tried--;
            if (tried < 0) {
                break;
            }
            result = requestToPHPServerOnThread(url_get_sip_info, parameter);
        }
        return CommonUtils.toResultMapFromJsonString(result);
    }

    /**
     * Reached through releaseProgSipInfo, which has already turned away a null userName.
     */
    private HashMap<String, String> releaseWebRTCInfo(String userName, Context appContext) {
        String result = "";
        String url_get_sip_info = "http://sip.provider.example/sphone/keypad_api/sp_api.php";
        HashMap<String, String> parameter = new HashMap();
        parameter.put("function_name", "webrtc_release_info");
        parameter.put(KEY_OF_SIPACCOUNT_USERNAME, userName);
        parameter.put("uuid", A9SoftPhoneUtil.logUUID(appContext));
        result = requestToPHPServerOnThread(url_get_sip_info, parameter);
        int tried = 10;
        while (result.equals("")) {
            tried--;
            if (tried < 0) {
                break;
            }
            result = requestToPHPServerOnThread(url_get_sip_info, parameter);
        }
        return CommonUtils.toResultMapFromJsonString(result);
    }

    /**
     * Every request in this class passes through here, with the URL and parameter map handed on
     * unchanged.
     */
    private String requestToPHPServerOnThread(String url, HashMap<String, String> getValues) {
        return CommonUtils.requestToPHPServerOnThread(url, getValues);
    }
}
