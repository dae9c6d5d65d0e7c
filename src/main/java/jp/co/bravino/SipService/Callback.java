/*
 * Relays SIP events to one replaceable listener: each on* method logs the event and forwards it to
 * the current delegate. The delegate starts as a CallbackDelegateNull that only logs, so events
 * that arrive before setDelegate are absorbed, and unsetDelegate restores that default.
 */
package jp.co.bravino.SipService;

import jp.co.bravino.Util.LogUtil;

public class Callback {
    private final static String TAG_NAME = "Callback";

    private static CallbackDelegateNull nullDelegate = new CallbackDelegateNull();
    /**
     * Every dispatch calls this field with no null check, so detach a listener with unsetDelegate
     * instead of passing null to setDelegate.
     */
    private static CallbackDelegate delegate = nullDelegate;

    public static void setDelegate(CallbackDelegate target) {
        delegate = target;
    }

    public static void unsetDelegate() {
        delegate = nullDelegate;
    }

    public static void onCallStateChanged(int state) {
        LogUtil.i(TAG_NAME, "onCallStateChanged");
        delegate.callStateChanged(state);
    }

    public static void onFinalizeDone() {
        LogUtil.i(TAG_NAME, "onFinalizeDone");
        delegate.finalizeDone();
    }

    public static void onIncomingCall(String username) {
        LogUtil.i(TAG_NAME, "incomingCall username " + username);
        // A null username reaches the delegate as an empty string.
        String fromUsername = "";
        if (username != null) {
            String searchStr = "sip:";
            int index = username.indexOf(searchStr);
            if (index == -1) {
                fromUsername = username;
            } else {
                // Keeps everything after the first "sip:", so "sip:1001@host" becomes "1001@host"
                // and "<sip:1001@host>" becomes "1001@host>"; text before the scheme, such as a
                // display name, is dropped while trailing characters stay.
                fromUsername = username.substring(index + searchStr.length());
            }
        }
        LogUtil.i(TAG_NAME, "incomingCall fromUsername " + fromUsername);
        delegate.incomingCall(fromUsername);
    }

    public static void onRegistrationDone() {
        LogUtil.i(TAG_NAME, "onRegistrationDone");
        delegate.registrationDone();
	}

    public static void onRegistrationFailed() {
        LogUtil.i(TAG_NAME, "onRegistrationFailed");
        delegate.registrationFailed();
	}

    public static void onRegistrationTimeout() {
        LogUtil.i(TAG_NAME, "onRegistrationTimeout");
        delegate.registrationTimeout();
	}

    public static void onUnregistrationDone() {
        LogUtil.i(TAG_NAME, "onUnregistrationDone");
        delegate.unRegistrationDone();
	}

    public static void onUnregistrationFailed() {
        LogUtil.i(TAG_NAME, "onUnregistrationFailed");
        delegate.unRegistrationFailed();
	}

    public static void onAudioCallEstablished() {
        LogUtil.i(TAG_NAME, "onAudioCallEstablished");
        delegate.audioCallStateEstablished();
	}

    public static void onAudioCallCanceled(String uri) {
        LogUtil.i(TAG_NAME, "onAudioCallCanceled:" + uri);
        delegate.audioCallCanceled(uri);
	}

    public static void onAudioCallEnded() {
        LogUtil.i(TAG_NAME, "onAudioCallEnded");
        delegate.audioCallEnded();
	}

    public static void onCallEnded() {
        LogUtil.i(TAG_NAME, "onCallEnded");
        delegate.callEnded();
	}

    public static void onInviteServerError() {
        LogUtil.i(TAG_NAME, "onInviteServerError");
        delegate.inviteServerError();
	}

    public static void onRecvSipMsgEnded() {
        LogUtil.i(TAG_NAME, "onRecvSipMsgEnded");
        delegate.recvSipMsgEnded();
	}

    public static void onRecvOptions() {
        LogUtil.i(TAG_NAME, "onRecvOptions"); 
        delegate.recvOptions();
	}

    public static int getNetworkType() {
        LogUtil.i(TAG_NAME, "getNetworkType");
        // Returns the fixed value 2 without inspecting any network state.
        return 2;
	}
}
