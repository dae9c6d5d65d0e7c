/*
 * Wraps a native SIP client in a process-wide singleton and forwards audio controls to the
 * RtpCtrler singleton. sharedManager creates the object once, and its constructor asks the native
 * side to connect to the given server, recording the outcome in connected. finalizeManager
 * releases the native object and reports completion through Callback. The audio methods look up
 * RtpCtrler on each call and do nothing, or return a neutral value, when it is absent.
 */
package jp.co.bravino.SipApi;

import jp.co.bravino.SipService.Callback;
import jp.co.bravino.SipService.RtpCtrler;
import jp.co.bravino.Util.LogUtil;

public class SipManager {
    private final static String TAG_NAME = "SipManager";
	private static SipManager instance;
    static {
        // The native library must be loaded before any native method below runs, so loading
        // happens when the class first initializes.
        System.loadLibrary("a9sip");
        instance = null;
    }
    private boolean connected = false;
    private SipManager(String servAddr, int servPort, int useTransportTCP){
		// Username and password are passed empty here; a negative native result marks the manager
		// as not connected instead of throwing.
		if (getInstance(servAddr, servPort, useTransportTCP, "", "") < 0){
			connected = false;	
		}else{
			connected = true;	
		}
    }
	/**
	 * The arguments only matter on the first call; once an instance exists, later calls return it
	 * unchanged even when they name a different server.
	 */
	public static synchronized SipManager sharedManager(String servAddr, int servPort, int useTransportTCP) {
		if (instance == null) {
			instance = new SipManager(servAddr, servPort, useTransportTCP);
		}
		return instance;
	}
	public static synchronized void finalizeManager(){
        LogUtil.i(TAG_NAME, "deleteInstance>>");
		if (instance != null){
			// The native object is released before the reference is cleared, so a later
			// sharedManager call builds a fresh connection.
			instance.delete();  // disconnect from sipserver
			instance = null;
		}
		// Fires even when no instance existed, so listeners get the finalize notification on every
		// call.
		Callback.onFinalizeDone();	// callback
        LogUtil.i(TAG_NAME, "deleteInstance<<");
	}
    public static void finalizeRtp(){
        RtpCtrler rtpCtrler = RtpCtrler.getInstance();
        rtpCtrler.stop();
    }
    public static boolean isRtpTalking(){
        RtpCtrler rtpCtrler = RtpCtrler.getInstance();
        // getRunning reports 1 only while the RTP worker loops are active.
        return rtpCtrler.getRunning() != 0;
    }
    public static double getRtpTime(){
        RtpCtrler rtpCtrler = RtpCtrler.getInstance();
        // Milliseconds since the last RTP packet arrived, or 0 when RTP is not running.
        return rtpCtrler.rtpTime();
    }
    public void setSoundVanish(boolean isVanish){
        RtpCtrler rtpCtler = RtpCtrler.getInstance();
        if( rtpCtler != null ){
            rtpCtler.setSoundVanish(isVanish);
        }
    }
	public boolean isPauseAudio(){
		RtpCtrler rtpCtler = RtpCtrler.getInstance();
		return (rtpCtler != null) ? rtpCtler.isPauseAudio() : false;
	}
	public void pauseAudio(){
		RtpCtrler rtpCtler = RtpCtrler.getInstance();
		if( rtpCtler != null ){
			rtpCtler.pauseAudio();
		}
	}
	public void restartAudio(){
		RtpCtrler rtpCtler = RtpCtrler.getInstance();
		if( rtpCtler != null ){
			rtpCtler.restartAudio();
		}
	}
	public void setAudioPlayerVolume(int db){
		RtpCtrler rtpCtler = RtpCtrler.getInstance();
		if( rtpCtler != null ){
			rtpCtler.setAudioPlayerVolume(db);
		}
	}
	public int setDtmfRingingTime(int mTime){
		RtpCtrler rtpCtler = RtpCtrler.getInstance();
		// Returns the tone length actually stored in milliseconds, or 0 when no controller is
		// found.
		return (rtpCtler != null) ? rtpCtler.setDtmfRingingTime(mTime) : 0;
	}
    public void sendDtmf(String dialKey, byte dtmfMode){
        LogUtil.i(TAG_NAME, "key=" + dialKey + ":mode=" + dtmfMode );
        RtpCtrler rtpCtrler = RtpCtrler.getInstance();
        if( rtpCtrler != null ){
            rtpCtrler.sendDtmf(dialKey, dtmfMode);
        }
    }
    public void resetDelay(){
        RtpCtrler rtpCtrler = RtpCtrler.getInstance();
        if( rtpCtrler != null ){
	        rtpCtrler.resetDelay(); 
		}    
	}

    /*
     * Jni Method for Sip.
     */
	native private int getInstance(String servAddr, int servPort, int useTransportTCP, String username, String password);
    native private void delete();
    native public void setUsername(String username);
    native public void setPassword(String password);
    native public void register();
    native public void unregister();
    native public void invite(String target);
    native public void answerCall();
    native public void declineCall();
    native public void endCall();
    native public void reinvite();
    native public void cancelCall();
	native public int getState();

	native public int getExpires();

    native public void setCodecType(int codecType);
	
	public boolean isConnected(){
		// Reads the flag of the shared instance rather than this object, so a reference kept past
		// finalizeManager reports false.
		return (instance == null) ? false : instance.connected;
	}
}
