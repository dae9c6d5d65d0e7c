/*
 * Implements the softphone library's talk-monitor strategy with minimal behavior: the username
 * comes from SipService, the invite and incoming-username calls hand back their argument
 * unchanged, and the remaining hooks either do nothing or return null or false.
 */
package jp.garvafen.keypad;

import java.util.HashMap;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.LiveChatService;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.co.bravino.a9softphoneapi.TalkInfoMonitorStrategy;

/**
 * ユーザーの通信状態/通話状態をやり取りオブジェクトです
 */
public class UserTalkStrategy implements TalkInfoMonitorStrategy {

    /**
     * The delegate argument is dropped and not kept anywhere.
     */
    @Override
    public void setA9TalkStrategyDelegate(Object ts) {

    }

    @Override
    public void setA9LiveChatServiceDelegate(Object lcs) {

    }

    /**
     * Returns null for every message rather than a parsed map.
     */
    @Override
    public HashMap<String, String> checkIncoming(String msg) {
        return null;
    }

    @Override
    public boolean prepareAccept() {
        return false;
    }

    @Override
    public boolean decline() {
        return false;
    }

    /**
     * Hands the CTI id back unchanged, so "1234" yields "1234".
     */
    @Override
    public String prepareInvite(String ctiId) {
        return ctiId;
    }

    @Override
    public String prepareInviteWithLivechat(String ctiId) {
        return null;
    }

    @Override
    public void startTalkMonitor() {
    }

    @Override
    public void stopTalkMonitor() {
    }

    @Override
    public HashMap<String, String> syncronizeInfoWithServer() {
        return null;
    }

    /**
     * Nothing is cached here, so each call reflects the current SIP username.
     */
    @Override
    public String username() {
        return SipService.sipUsername();
    }

    /**
     * Returns the message itself as the username, with no parsing.
     */
    @Override
    public String incomingUsername(String mgs) {
        return mgs;
    }

    @Override
    public void startLivechat(String machineId, int viewType, String incomingText) {

    }

    @Override
    public void stopLivechat() {

    }

    @Override
    public boolean restartLivechat() {
        return false;
    }

    @Override
    public LiveChatService getLiveChatService() {
        return null;
    }

    @Override
    public void outputLog(LogUtil.SoftPhoneLogLevel softPhoneLogLevel, String tag, String msg, int outputId, String apiStr, Throwable error) {
        // a9api内のログ出力時に呼び出されます
    }
}
