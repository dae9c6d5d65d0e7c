/*
 * Plain holder for one chat message's fields: method type, sender, password, recipient, call ID,
 * detail text, codec types, media ports and a Wi-Fi flag. Each field is set and read through its
 * own accessor with no checks or conversion.
 */
package jp.co.bravino.LiveChatService;

import jp.co.bravino.LiveChatApi.LiveChatConst;

/**
 * Mutable and without its own equals or hashCode, so two instances holding the same values compare
 * as different objects.
 */
public class MsgInfo {
    private static final int MAX_MSG_FIELD = 128;
    private static final int MAX_MSG_MESSAGE = 1024;

    // message fields
    private LiveChatConst.MSG_METHOD_TYPE methodType;
    private String username; // sender's username;
    private String pass; // password for username;
    private String toUsername; // recipient's username;
    private String callID; // call ID;
    private String context; // detail information;

    /**
     * The int fields read 0 until set, and the object fields, methodType included, read null.
     */
    private int audioCodecType; // audio codec type number.
    private int videoCodecType; // video codec type number.
    private int audioPort; // audio recv/send port number.
    private int videoPort; // video recv/send port number.
    /**
     * Kept as a String rather than a boolean, so callers compare its text.
     */
    private String isWifi;

    public LiveChatConst.MSG_METHOD_TYPE getMethodType() {
        return methodType;
    }

    public void setMethodType(LiveChatConst.MSG_METHOD_TYPE methodType) {
        this.methodType = methodType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    /**
     * getToUserName and setToUserName read and write the toUsername field, although the accessor
     * spelling differs from the field name.
     */
    public String getToUserName() {
        return toUsername;
    }

    public void setToUserName(String toUserName) {
        this.toUsername = toUserName;
    }

    public String getCallID() {
        return callID;
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public int getAudioCodecType() {
        return audioCodecType;
    }

    public void setAudioCodecType(int audioCodecType) {
        this.audioCodecType = audioCodecType;
    }

    public int getVideoCodecType() {
        return videoCodecType;
    }

    public void setVideoCodecType(int videoCodecType) {
        this.videoCodecType = videoCodecType;
    }

    public int getAudioPort() {
        return audioPort;
    }

    public void setAudioPort(int audioPort) {
        this.audioPort = audioPort;
    }

    public int getVideoPort() {
        return videoPort;
    }

    public void setVideoPort(int videoPort) {
        this.videoPort = videoPort;
    }

    public String getIsWifi() {
        return isWifi;
    }

    public void setIsWifi(String isWifi) {
        this.isWifi = isWifi;
    }
}
