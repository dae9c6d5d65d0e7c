/*
 * Wraps a native SIP engine (SipManager) in an Android Service and relays its events to one
 * app-supplied SipServiceDelegate. Nearly all state is static, so the static API (setSipInfo,
 * registerServer, invite, bye and others) works whether or not a bound instance exists. The
 * instance lifecycle adds the event sources: onCreate registers this object as the engine's
 * Callback delegate, a phone-call interruption listener and a headset-plug receiver, then calls
 * start(). Callbacks from those sources update the shared talking names and retry counter and are
 * forwarded to the current delegate. The expected order is start, then setSipInfo (which
 * registers), then invite or accept, and finally stop.
 */
package jp.co.bravino.a9softphoneapi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.bravino.SipApi.SipManager;
import jp.co.bravino.SipService.Callback;
import jp.co.bravino.SipService.CallbackDelegate;
import jp.co.bravino.Util.CallInterruptionDelegate;
import jp.co.bravino.Util.CallInterruptionListener;
import jp.co.bravino.Util.HeadphoneStateDelegate;
import jp.co.bravino.Util.HeadphoneStateReceiver;
import jp.co.bravino.Util.LogUtil;

public class SipService extends Service implements CallbackDelegate, CallInterruptionDelegate, HeadphoneStateDelegate {
	private static final String TAG = "SipService";

	private static long lastReinviteMillis;
	private static Timer monitor = null;// 監視Thread
	/**
	 * Set by start() and cleared by stop(); tryToReconnect, finalizeDone, registrationTimeout and
	 * the retry logic check it and do nothing useful while it is false.
	 */
	private static boolean isStartService = false;
	/**
	 * Engine handle shared by every static method; most public calls check it for null and return
	 * quietly when the engine has not been created or has been finalized by stop().
	 */
	private static SipManager sipManager;
	private static String username;
	private static String pass;
	/**
	 * Set by private_invite for outgoing calls and by incomingCall for incoming ones; the getters
	 * expose it only while callState() is 4.
	 */
	private static String talkingUsername;
	private static String talkingSipUsername;

	private static HeadphoneStateReceiver headphoneStateReceiver;// ヘッドホン検知
	private static CallInterruptionListener interruptionListener;// 割り込み検知
    /**
     * Null-object delegate: setDelegate(null) and unsetDelegate() fall back to it, so every
     * delegate.xxx() call can run without a null check.
     */
    private static SipServiceDelegateNull nullDelegate = new SipServiceDelegateNull();// sipServiceDelegateを保護
    private static SipServiceDelegate delegate = nullDelegate;// sipServiceDelegateを保護

    private static SipSettingsInfo sipInfo;
	private static String servAddr;
	private static int servPort;
    private static int codecType;
    private static int dtmfType;
    private static boolean useTCP;
	/**
	 * Counts consecutive registration timeouts; registrationTimeout uses it to bound retries, and
	 * any registration result or the end of the retry limit resets it to 0.
	 */
	private static int cntReRegister;// SIPサーバ再登録　カウンター
	/**
	 * Starts with default settings so the monitor and callbacks can read it before setConf is ever
	 * called.
	 */
	private static SipServiceConf serviceConf = new SipServiceConf();// サービス設定
	
    // Binder given to clients
    private final IBinder mBinder = new SipServiceLocalBinder();

    private static void sipServiceOutputLog(LogUtil.SoftPhoneLogLevel level, String message){
        sipServiceOutputLog(level, message, null);
    }
    /**
     * Finds the caller's class, method and line from the current stack, then hands the entry to
     * TalkInfoMonitor; if that returns false, it falls back to LogUtil under the fixed TAG.
     */
    private static void sipServiceOutputLog(LogUtil.SoftPhoneLogLevel level, String message, Throwable throwable){
        String tag = "";
        String method = "";
        int line = 0;
        // Frame 5 is taken as the source frame at a fixed depth; calls through the two-argument
        // overload add one frame, so the frame reported differs between the overloads.
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        if((stackTraces != null)&&(stackTraces.length > 5)){
            StackTraceElement srcElement = stackTraces[5];
            if(srcElement != null) {
                String className = srcElement.getClassName();
                if(className != null){
                    // lastIndexOf gives -1 for a class with no package, so substring(0) keeps the
                    // whole name; "jp.co.bravino.a9softphoneapi.SipService" becomes "SipService".
                    int index = className.lastIndexOf(".");
                    if(index < className.length()){
                        tag = className.substring(index+1);
                        method = srcElement.getMethodName();
                        line = srcElement.getLineNumber();
                    }
                }
            }
        }

        // A false return from the monitor means the entry was not taken there, so the level is
        // mapped to the matching LogUtil call; any other level falls through to error.
        if(!TalkInfoMonitor.sharedMonitor().outputLog(level, tag, method, line, message, throwable)){
            switch (level){
                case i:
                    LogUtil.i(TAG, message, throwable);
                    break;
                case w:
                    LogUtil.w(TAG, message, throwable);
                    break;
                case d:
                    LogUtil.d(TAG, message, throwable);
                    break;
                case e:
                    LogUtil.e(TAG, message, throwable);
                    break;
                case v:
                    LogUtil.v(TAG, message, throwable);
                    break;
                default:
                    LogUtil.e(TAG, message, throwable);
                    break;
            }
        }
    }

	@Override
	public void onCreate() {
		sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"");
		super.onCreate();
		
		// The delegate is registered before the current state is pushed out, so a state change
		// arriving from the engine after this line is also delivered.
		Callback.setDelegate(this);
		// 生成前に変わった呼び状態を通知
		callStateChangedPrivate(callState());
		
		// 着信,オフフック,アイドルなど監視
		interruptionListener = new CallInterruptionListener(this);
		interruptionListener.setCallInterruptionListener(this);

		// ヘッドフォンの接続状態を監視する
		headphoneStateReceiver = new HeadphoneStateReceiver();
		headphoneStateReceiver.setDelegate(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(headphoneStateReceiver, filter);

		start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Returns the base class's default restart mode unchanged; this method only logs it.
		int result = super.onStartCommand(intent, flags, startId);
		sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"onStartCommand result=" + result);
		return result;
	}

	@Override
	public void onDestroy() {
		sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"");

		// stop() runs first, while the Callback delegate is still set, so events raised by bye and
		// unregister can still reach this service.
		stop();
		Callback.unsetDelegate();
		interruptionListener.unsetListener();
		unregisterReceiver(headphoneStateReceiver);

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"");

		return mBinder;
	}

    /** method for clients */
    public class SipServiceLocalBinder extends Binder {
    	/**
    	 * Only for same-process binding: clients get this instance itself, not an IPC proxy.
    	 */
    	public SipService getService() {
            // Return this instance of SipService so clients can call public methods
            return SipService.this;
        }
    }

    // ///////////////////////////////////
    // service 設定
    // ///////////////////////////////////
	public static void setConf(SipServiceConf conf) {
		// Replaces the whole settings object at once; the monitor and callbacks read the new
		// values on their next use, but a timer that is already running keeps its old interval
		// until startMonitor is called again.
		serviceConf = conf;
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.d,"conf:sipOptionInterval=" + serviceConf.sipOptionInterval);
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.d,"conf:sipRegisterDefaultInterval=" + serviceConf.sipRegisterDefaultInterval);
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.d,"conf:sipRtpTimeout=" + serviceConf.rtpTimeout);
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.d,"conf:sipMaxCntTryRegister=" + serviceConf.maxCntTryRegister);
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.d,"conf:sipMonitorInterval=" + serviceConf.monitorInterval);
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.d,"conf:pauseOnCallStateRinging=" + serviceConf.pauseOnCallStateRinging);
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.d,"conf:disconnectOnSipScoketClosed=" + serviceConf.disconnectOnSipScoketClosed);
	}
    // ///////////////////////////////////
    // service初期化、開始、終了
    // ///////////////////////////////////

	/** service初期化 */
	public static synchronized void start() {
		sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"begin start");

		// daemon開始
		if (isStartService) {
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"already started");
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"end start");
			return;
		}
		isStartService = true;

		// 値 初期化
		talkingUsername = null;
		talkingSipUsername = null;
		cntReRegister = 0;
		// lastReinviteMillis is only assigned here in the code shown.
		lastReinviteMillis = System.currentTimeMillis();

		sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"end start");
	}
	
	/** service終了 */
	public static synchronized void stop() {
		sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"begin stop");
		// Cleared first so that callbacks raised during shutdown, such as finalizeDone and
		// registrationTimeout, see the service as stopped and do not retry or reconnect.
		isStartService = false;
		stopMonitor();

		// Hangs up, then unregisters, with a one-second sleep after each step, so stop() blocks
		// its caller for about two seconds whenever an engine exists.
		if (sipManager != null) {
			bye();
			sleepSecPrivate(1);
			sipManager.unregister();
			sleepSecPrivate(1);
		}
		// Called even when sipManager is null, so the shared engine is finalized whatever this
		// class holds.
		SipManager.finalizeManager();
		sipManager = null;

		sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"end stop");
	}

    /** 再接続 */
	public static synchronized void tryToReconnect(boolean isLivechat) {
		sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"begin tryToReconnect");

		// must be running
		if (!isStartService) {
            sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"not start service");
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"end tryToReconnect");
			return;
		}
		
		// livechat retry
		if(isLivechat) {
			TalkInfoMonitor.sharedMonitor().restartLivechat();
		}

		// retry
		sipManager = SipManager.sharedManager(servAddr, servPort, useTCP?1:0);
		registerServer();

		sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"end tryToReconnect");
	}

	/** SIP情報設定 */
	public static void setSipInfo(SipSettingsInfo sipinfo) {
		sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"begin setSipInfo");

		if (sipinfo == null) {
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"sipInfo is null");
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"end setSipInfo");
			return;
		}

		// username or pass or servAddr is null
		if ((username == null)||(pass == null)||(servAddr == null)||
			(!username.equals(sipinfo.getUsername()))||
			(!pass.equals(sipinfo.getPassword()))||
			(!servAddr.equals(sipinfo.getServAddr()))||
			(servPort != sipinfo.getServPort())||
                (codecType != sipinfo.getCodecType())||
                (dtmfType != sipinfo.getDtmfType())||
                (useTCP != sipinfo.getUseTransportTCP())) {
			// The incoming settings count as new on the first call (any stored string is still
			// null) or when any of the seven fields differs; otherwise the else branch
			// re-registers unless already connected.
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"new sipInfo");
		}else{
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"not change sipInfo");// 同じinfo
			// If already connected, do nothing.
			if((sipManager!=null)&&(sipManager.isConnected())){
				// A connected engine in state 0 is treated as not registered, so only a non-zero
				// state skips re-registration.
				if(sipManager.getState() != 0){
					sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"nothing to do for already registered");
					sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"end setSipInfo");
					return;
				}
			}
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"will register");
			registerServer();
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"end setSipInfo");
			return;// 再接続
		}

		// The new values are stored before they are validated, so empty credentials replace the
		// old ones and later registerServer calls fail on them.
		sipInfo = sipinfo;// save in this
		username = sipinfo.getUsername();
		pass = sipinfo.getPassword();
		servAddr = sipinfo.getServAddr();
        servPort = sipinfo.getServPort();
        codecType = sipinfo.getCodecType();
        dtmfType = sipinfo.getDtmfType();
        useTCP = sipinfo.getUseTransportTCP();
		
		// unregister
		if(sipManager != null){
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"unregister for already registered");
			sipManager.unregister();
			sleepSecPrivate(1);
		}

		if ((username == null)||(username.length() == 0)) {
            sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"username is empty");
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"end setSipInfo");
			return;
		}
		if ((pass == null)||(pass.length() == 0)) {
            sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"pass is empty");
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"end setSipInfo");
			return;
		}
		if ((servAddr == null)||(servAddr.length() == 0)) {
            sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"address is empty");
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"end setSipInfo");
			return;
		}
		
		// If connected,
		if((sipManager != null)&&(sipManager.isConnected())){
			// 切断処理する
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"will finalize sipManager");
			// A connected engine is finalized rather than re-registered here; finalizeDone later
			// tells the delegate through didDisconnect that reconnection is possible.
			SipManager.finalizeManager();
		} else {
			// register when no connected
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"will register");
			registerServer();
		}
		sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"end setSipInfo");
	}

	/** SIP情報取得 */
	public static SipSettingsInfo sipInfo() {
		return sipInfo;
	}

    // ///////////////////////////////////
    // setter delegate
    // ///////////////////////////////////
	public static void setDelegate(SipServiceDelegate target){
		// Passing null resets the delegate to the no-op object rather than storing null.
		if(target == null){
			delegate = nullDelegate;
		}else{
			delegate = target;
		}
	}
	public static void unsetDelegate(){
		delegate = nullDelegate;
	}
	
	// ///////////////////////////////////
	// register
	// ///////////////////////////////////
	/** SIPサーバ登録 */
	public static void registerServer() {
		sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"begin registerServer");

		// validate address
		if ((servAddr == null)||(servAddr.length() == 0)) {
			// Every failure path below calls connectionFailed, which pushes the current call state
			// and tells the delegate; no exception reaches the caller.
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"connectionFailed for address is empty");
			connectionFailed();
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"end registerServer");
			return;
		}
		
		// connect socket
		if ((sipManager == null)||(!sipManager.isConnected())) {
			// A fresh or reconnected engine is requested only when there is none or it is not
			// connected; transport is passed as 1 for TCP, 0 otherwise.
			sipManager = SipManager.sharedManager(servAddr,servPort, useTCP?1:0);
		}
		// The socket is checked again because sharedManager may return an engine that failed to
		// connect.
		if (!sipManager.isConnected()) {
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"connectionFailed for sipManager not connected");
			connectionFailed();
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"end registerServer");
			return;
		}

		// validate username & password
		if((username == null)||(username.length() == 0)||
		   (pass == null)||(pass.length() == 0)){
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"connectionFailed for username, pass is empty");
			connectionFailed();
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"end registerServer");
			return;
		}

		// do register
		sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"ready for register");
		// Credentials and codec are pushed on every attempt so the engine always registers with
		// the most recent setSipInfo values.
		sipManager.setUsername(username);
		sipManager.setPassword(pass);
		sipManager.setCodecType(codecType);
		sipManager.register();
		sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"end registerServer");
	}

	/** connectionFailed */
	private static void connectionFailed(){
		sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"");

		// RTP is finalized before the state is read, so a call that was active at the failure is
		// no longer reported as state 4.
		SipManager.finalizeRtp();
		callStateChangedPrivate(callState());
		delegate.connectionFailed();
	}
	
	// ///////////////////////////////////
	// call
	// ///////////////////////////////////
	
	/** 発信 */
	public static void invite(String to) {
		private_invite(to, false);
	}
	
	/** すぐ通話 */
	public static void inviteWithLivechat(String to) {
		private_invite(to, true);
	}

	private static void private_invite(String to, boolean isLivechat) {
		sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"begin invite");
		
		// 通話中・通話準備を確認
		if(sipManager == null){
			// Without an engine the delegate gets inviteStartFailed and no call is attempted.
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"failed for sipManager is null");
			delegate.inviteStartFailed();
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"end invite");
			return;
		}
		
		TalkInfoMonitor monitor = TalkInfoMonitor.sharedMonitor();
		
		// sipUsername
		String toSip = null;
		// TalkInfoMonitor turns the app-level user name into the SIP user name to dial; the
		// livechat variant prepares that session instead.
		if(isLivechat){
			toSip = monitor.prepareInviteWithLivechat(to); // すぐ通話
		}else{
			toSip = monitor.prepareInvite(to); // prepare
		}
		
		// A null result from the monitor means the target could not be resolved; the delegate is
		// told and the talking names stay unchanged.
		if(toSip == null){
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"failed for toSip is null");
			delegate.inviteStartFailed();
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"end invite");
			return;
		}
		
		// invite call
		sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"ready for invite");
		// The talking names are stored before the engine call, so talkingUsername() can return
		// them once the call reaches state 4.
		talkingUsername = to;
		talkingSipUsername = toSip;
		sipManager.invite(toSip);
		
		sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"end invite");
	}

	/** 応答 */
	public static void accept() {
		if (sipManager != null) {
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"");
			// Does nothing without an engine; the outcome arrives later through the Callback
			// methods.
			sipManager.answerCall();
		}
	}

	/** 着信拒否 */
	public static void decline() {
		if (sipManager != null) {
			sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"");
			sipManager.declineCall();
		}
	}

	/** 通話終了 */
	public static void bye() {
		sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"");
		// With no engine only the RTP side is torn down, and the state is pushed right away
		// because no engine callback will report it.
		if (sipManager != null) {
			sipManager.endCall();
		} else {
            SipManager.finalizeRtp();
			callStateChangedPrivate(callState());// 通知
		}
	}
	
	// ///////////////////////////////////
	// status
	// ///////////////////////////////////

	/** DTMF送付 */
	public static void sendDtmf(String tone){
		if(sipManager != null){
			// The stored DTMF type is narrowed to a byte for the engine.
			sipManager.sendDtmf(tone, (byte)dtmfType);
		}
	}

	/** getter 通話中か */
	public static boolean isTalking() {
		// Both checks are needed: RTP must be running and the engine must report state 3 or 4.
		if(!SipManager.isRtpTalking()){ return false;}
		if(sipManager == null){return false;}
		int state = sipManager.getState();
		return ((state == 4)
				|| (state == 3));
	}

	/** getter 通話中ユーザ */
	public static String talkingUsername() {
		// A name is returned only during an established call (state 4); otherwise it is null even
		// if a call is ringing.
		if(callState() != 4){
			return null;
		}
		return talkingUsername;
	}

	/** getter 呼び状態 */
	public static int callState() {
		// RTP activity overrides the engine state and gives 4; with no connected engine the state
		// is 0; otherwise it is the engine's own value.
		return SipManager.isRtpTalking() ?
		              4 :
                      (sipManager != null && sipManager.isConnected()) ?
                              sipManager.getState() :
                              0;
	}

	public static String callStateStr() {
		return String.valueOf(callState());
	}

    /** スピーカの切り替え */
	@Deprecated
	public static void setSpeaker(boolean useSpeaker, Context context) {
		// Changes the device-wide speakerphone route through the system AudioManager, not through
		// the SIP engine.
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(useSpeaker);
	}

    /** 音声を無効にする */
	public static void setSoundVanish(boolean isVanish) {
        if(sipManager == null) {
            sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"sipManager is null");
            return;
        }
		sipManager.setSoundVanish(isVanish);
	}

    /** 音声が一時停止中か */
	public static boolean isPauseAudio() {
        if(sipManager == null) {
            sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"sipManager is null");
            return false;
        }
		return sipManager.isPauseAudio();
	}

    /** 音声を一時停止する */
	public static void pauseAudio() {
        if(sipManager == null) {
            sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"sipManager is null");
            return;
        }
		sipManager.pauseAudio();
	}

    /** 音声デバイスを再開する */
	public static void restartAudio() {
        if(sipManager == null) {
            sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"sipManager is null");
            return;
        }
        sipManager.restartAudio();
	}

    /** re-INVITE */
	public static void reinvite() {
        if(sipManager == null) {
            sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"sipManager is null");
            return;
        }
        sipManager.reinvite();
	}

    /** DTMF間隔を設定する */
	public static int setDtmfRingingTime(final int mTime) {
        // Returns 0 without an engine; otherwise the engine's return value is passed through.
        return (sipManager == null) ?0:sipManager.setDtmfRingingTime(mTime);
    }

    // ///////////////////////////////////
    // for getter
    // ///////////////////////////////////

	public static String sipUsername() {
		return username;
	}

	public static String talkingSipUsername() {
		// Same state-4 gate as talkingUsername().
		if(callState() != 4){
			return null;
		}
		return talkingSipUsername;
	}
	
	/** 受話 */
	public static void chgAudioPlayerVolume(int iVolume) {
        if(sipManager == null) {
            sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"sipManager is null");
            return;
        }
		sipManager.setAudioPlayerVolume(iVolume);
	}

    // ///////////////////////////////////
    // delegate method
    // ///////////////////////////////////
    private static void callStateChangedPrivate(int state){
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"callStateChanged:"+state);
        // The logged value is the argument, but the delegate gets callState() read again as a
        // string, so the two can differ if the state moves in between.
        delegate.callStateChanged(callStateStr());
    }

    @Override
    public void callStateChanged(int state) {
        callStateChangedPrivate(state);
    }
    @Override
    public void finalizeDone() {
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"begin finalizeDone");

        // must be running
        if (!isStartService) {
            // After stop() the engine's finalize completion is only logged and the delegate hears
            // nothing.
            sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"not start service");
            sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"end finalizeDone");
            return;
        }

        // With no server address set there is nothing to reconnect to, so didDisconnect is
        // withheld.
        if ((servAddr == null) || (servAddr.length() == 0)) {
            sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"address is empty");
            sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"end finalizeDone");
            return;
        }

        // notice
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"Notifies it is possible to re-connection");

        // delegate is never null here because setDelegate and unsetDelegate substitute the null
        // object.
        if(delegate!=null) {
            delegate.didDisconnect();
        }
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"end finalizeDone");
    }
    @Override
    public void incomingCall(String fromSipUsername) {
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"");
        TalkInfoMonitor monitor = TalkInfoMonitor.sharedMonitor();
        // The monitor maps the caller's SIP name back to an app user name; both are stored so the
        // getters can report them once the call reaches state 4.
        String fromUsername = monitor.incomingUsername(fromSipUsername);
        talkingUsername = fromUsername;
        talkingSipUsername = fromSipUsername;
        delegate.showIncomingCallSheet(fromUsername);
    }
    @Override
    public void registrationDone() {
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"");
        // Success and outright failure both end any timeout retry sequence by resetting the
        // counter.
        cntReRegister = 0;
        delegate.registrationDone();
    }
    @Override
    public void registrationFailed() {
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"");
        cntReRegister = 0;
        delegate.registrationFailed();
    }
    @Override
    public void registrationTimeout() {
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"cntReRegister" + cntReRegister + "," + serviceConf.maxCntTryRegister);

        // running daemon ?
        if (!isStartService) {
            // With the service stopped, a timeout is passed on at once without retrying.
            sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"not start Service");
            cntReRegister = 0;
            delegate.registrationTimeout();
            return;
        }

        // register
        if (cntReRegister++ < serviceConf.maxCntTryRegister) {
            // The counter is compared before it is incremented: with maxCntTryRegister 3, timeouts
            // with counts 0, 1 and 2 retry, and the fourth timeout (count 3) falls through to
            // notify the delegate.
            sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"will register");
            registerServer();
        }
        else{
            // end retry notice registrationTimeout
            sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"over count reRegister");
            // Reset before notifying so the next registration starts a fresh retry budget.
            cntReRegister = 0;
            delegate.registrationTimeout();
        }
    }
    @Override
    public void unRegistrationDone() {
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"");
    }
    @Override
    public void unRegistrationFailed() {
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"");
    }
    @Override
    public void audioCallStateEstablished() {
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"");

        TalkInfoMonitor monitor = TalkInfoMonitor.sharedMonitor();
        // Talk monitoring starts when audio is established and stops in audioCallEnded.
        monitor.startTalkMonitor();
        delegate.audioCallEstablished();
    }
    @Override
    public void audioCallCanceled(String username) {
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"");
        delegate.closeIncomingCallSheet();
    }
    @Override
    public void audioCallEnded() {
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"");
        TalkInfoMonitor monitor = TalkInfoMonitor.sharedMonitor();
        monitor.stopTalkMonitor();
        delegate.closeIncomingCallSheet();
    }
    @Override
    public void callEnded() {
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"");
    }
    @Override
    public void inviteServerError() {
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"");
        delegate.inviteStartFailed();
    }
    @Override
    public void recvSipMsgEnded() {
        // finalize
        if (serviceConf.disconnectOnSipScoketClosed) {
            sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"recvSipMsgEnded then will finalize");
            TalkInfoMonitor.sharedMonitor().stopLivechat();
            // Finalization runs on a new thread, so this callback returns without waiting for the
            // engine to shut down.
            new Thread(new Runnable() {
                @Override
                public void run(){
                    SipManager.finalizeManager();
                }
            }).start();
        } else {
            sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"recvSipMsgEnded but not finalize");
        }
    }

    @Override
    public void recvOptions() {

    }

    //////////////////////////////////////// HeadphoneStateDelegate
    @Override
    public void headphoneConnected() {
        delegate.headphoneConncected();
    }
    @Override
    public void headphoneDisconnected() {
        delegate.headphoneDisconnected();
    }

    /////////////////////////////////////// CallInterruptionDelegate
    @Override
    public void onCallStateRinging() {
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"");
        // Depending on settings, an incoming phone call either pauses SIP audio, with
        // onCallStateIdle resuming it later, or ends the SIP call.
        if ((serviceConf != null)
                && (serviceConf.pauseOnCallStateRinging)) {
            // 音声を一時停止
            sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"pause audio");
            pauseAudio();
        } else {
            // 通話終了
            sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"will bye");
            bye();
        }
    }
    @Override
    public void onCallStateOffHook() {
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"");
    }
    @Override
    public void onCallStateIdle() {
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"");
        // Audio is resumed only in pause mode; in bye mode the SIP call has already ended and
        // there is nothing to resume.
        if ((serviceConf != null)
                && (serviceConf.pauseOnCallStateRinging)) {
            // 音声を開始
            sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"will restart audio");
            restartAudio();
        } else {
            sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"nothing to do");
        }
    }

    // ///////////////////////////////////
    // service background　監視
    // ///////////////////////////////////
    public static synchronized void startMonitor(){
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"begin startMonitor");
        // Any earlier timer is cancelled so that only one monitor runs at a time.
        if (monitor != null) {
            monitor.cancel();
        }
        // A daemon timer, so its thread does not keep the process alive.
        monitor = new Timer(true);
        // Both the first delay and the period are monitorInterval seconds in milliseconds (10
        // gives 10000 ms); Timer.schedule rejects a period of zero or less with
        // IllegalArgumentException.
        monitor.schedule(new TimerTask() {
            @Override
            public void run() {
                // The check is skipped until username, password and address are all set; each tick
                // re-reads the shared static fields.
                if ((username == null) || (username.length() == 0)) {
                    //サービス停止中は何もしない
                    return;
                } else if ((pass == null) || (pass.length() == 0)) {
                    //サービス停止中は何もしない
                    return;
                } else if ((servAddr == null) || (servAddr.length() == 0)) {
                    //サービス停止中は何もしない
                    return;
                } else if (SipManager.getRtpTime() > (serviceConf.rtpTimeout * 1000)) {
                    // rtpTimeout is in seconds and is compared after multiplying by 1000: with 30,
                    // the call is ended once getRtpTime() exceeds 30000.
                    sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.w,"endCall for rtpTimeout" + SipManager.getRtpTime());
                    sipManager.endCall();
                }
            }
        }, serviceConf.monitorInterval * 1000,serviceConf.monitorInterval * 1000);
        sipServiceOutputLog(LogUtil.SoftPhoneLogLevel.i,"end startMonitor");
    }
    public static synchronized void stopMonitor(){
        // The cancelled timer stays referenced; startMonitor replaces it, because a cancelled
        // Timer cannot take new tasks.
        if (monitor != null) {
            monitor.cancel();
        }
    }
    
    // ///////////////////////////////////
    // private method
    // ///////////////////////////////////
    private static void sleepSecPrivate(long sec){
        try {
            // Blocks the calling thread for whole seconds; an interrupt ends the sleep early and
            // only prints the stack trace.
            Thread.sleep(sec * 1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
