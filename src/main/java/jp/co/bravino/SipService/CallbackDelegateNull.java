/*
 * Default CallbackDelegate installed by Callback: every event method ignores its arguments and
 * only writes one shared log line, so dispatch works before a real listener is set.
 */
package jp.co.bravino.SipService;

import jp.co.bravino.Util.LogUtil;

public class CallbackDelegateNull implements CallbackDelegate {

    /**
     * Every callback funnels into this one line, so the log does not say which event arrived.
     */
    private void log() {
        LogUtil.i("CallbackDelegate", "CallbackDelegate is null");
    }

    public void callStateChanged(int type) {
        log();
    }

    public void finalizeDone() {
        log();
    }

    public void incomingCall(String username) {
        log();
    }

    public void registrationDone() {
        log();
    }
    
    public void registrationFailed() {
        log();
    }

    public void registrationTimeout() {
        log();
    }
    
    public void unRegistrationDone() {
        log();
    }
    
    public void unRegistrationFailed() {
        log();
    }

    public void audioCallStateEstablished() {
        log();
    }
    
    public void audioCallCanceled(String uri) {
        log();
    }

    public void audioCallEnded() {
        log();
    }

    public void callEnded() {
        log();
    }

    public void inviteServerError() {
        log();
    }

    public void recvSipMsgEnded() {
        log();
    }

    public void recvOptions() {
        log();
    }

}
