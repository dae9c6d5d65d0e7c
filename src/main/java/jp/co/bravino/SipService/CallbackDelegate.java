/*
 * Listener contract for SIP events: registration and unregistration results, incoming calls with
 * the caller's username, call state as an int, audio call start, cancel and end, and server
 * errors. Every implementor must define all fifteen methods.
 */
package jp.co.bravino.SipService;

/**
 * Receives the events that Callback passes on from the SIP stack.
 */
public interface CallbackDelegate {
    public void callStateChanged(int type);
    public void finalizeDone();
    public void incomingCall(String username);
    public void registrationDone();
    public void registrationFailed();
    public void registrationTimeout();
    public void unRegistrationDone();
    public void unRegistrationFailed();
    public void audioCallStateEstablished();
    public void audioCallCanceled(String uri);
    public void audioCallEnded();
    public void callEnded();
    public void inviteServerError();
    public void recvSipMsgEnded();
    public void recvOptions();
}
