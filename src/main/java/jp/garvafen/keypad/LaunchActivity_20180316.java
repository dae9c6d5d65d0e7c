/*
 * Runs the launch that starts when the app is opened from a VIEW link: it stores the link data,
 * settles the user's gender flag and push registration, and sends unregistered users to the phone
 * number screen. For registered users, initializeView builds the extension and SIP settings,
 * registers this activity as the SipService delegate and starts a one-second timer. The timer's
 * outputLaunchLog invites the extension once the call state reaches 2 and gives up after about
 * twenty ticks. callStateChanged moves to the keypad when the call reaches state 4, while failure
 * callbacks go through cancelLaunchWithMsg back to TopActivity.
 */
package jp.garvafen.keypad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.A9SoftPhoneUtil;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.co.bravino.a9softphoneapi.SipServiceDelegate;
import jp.co.bravino.a9softphoneapi.SipSettingsInfo;
import jp.garvafen.keypad.corneractivity.AppMainTabActivity;
import jp.garvafen.keypad.corneractivity.CallHistoryDao;
import jp.garvafen.keypad.corneractivity.RejectDialogFragment;
import jp.garvafen.keypad.corneractivity.TableCustDao;
import jp.garvafen.keypad.corneractivity.TableDao;
import jp.garvafen.keypad.corneractivity.TableFemaleDao;
import jp.garvafen.keypad.corneractivity.TableMaleDao;
import jp.garvafen.keypad.dialactivity.DialActivityMale;
import jp.garvafen.keypad.dialactivity.KeypadActivity;
import jp.garvafen.keypad.dialactivity.SettingsPhoneNumberActivity;
import jp.garvafen.keypad.dialactivity.SipAccount;

public class LaunchActivity_20180316 extends ActivityCommon implements SipServiceDelegate {
	private static final String TAG_NAME = "LaunchActivity";

	private String exten;
	private String ctiId;
	private String cornerType;
	/**
	 * Stays -1 until determineGenderFlag or initializeView reads it from the link data.
	 */
	private int gender = -1;
	private String phoneCall;
	private String sipAddr;
	private boolean useTransportTCP;
	/**
	 * Set on the handler thread just before SipService.invite, so the polling timer sends at most
	 * one invite per launch.
	 */
	private boolean invited;
	
	/**
	 * Drives outputLaunchLog once a second; it is cancelled when the call reaches state 4 and in
	 * finalizeView.
	 */
	private Timer timer;
	/**
	 * Created on the thread that constructs the activity, so posted Runnables run there even when
	 * they are posted from the timer thread or SIP callbacks.
	 */
	private Handler handler = new Handler();
	/**
	 * Number of timer ticks seen so far; outputLaunchLog uses it as a roughly per-second timeout
	 * counter.
	 */
	private int cnt;
	private Timer mRegisterTimer;

    private RejectDialogFragment mRejectDialogFragment;
	private Activity mActivity;

	/**
	 * Thrown only in determineGenderFlag, so that an unknown gender value falls into that method's
	 * logging branch.
	 */
	private class ParamInvalidException extends Exception {

        public ParamInvalidException(String detailMessage) {
            super(detailMessage);
        }
        
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.i(TAG_NAME, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);
		mActivity = this;
		
		AppDelegate appDelegate = AppDelegate.sharedManager();
	
        appDelegate.applicationDidFinishLaunchingWithOptions(getApplicationContext(), null);
        
        // If a call is already in progress, the launch flow is skipped entirely so the running
        // call's SIP account and state are not touched.
        if(SipService.isTalking()){
			LogUtil.i(TAG_NAME, "通話中の起動の為、終了します。");
			Intent intent = new Intent(getApplicationContext(), TopActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			return;
        }
        
        
        Prefs.setDidCloseRejectDialog(false);
        
        initFlow();
	}
	
	
	@Override
	protected void onResume() {
		LogUtil.i(TAG_NAME, "onResume");
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		LogUtil.i(TAG_NAME, "onPause");
        if (mRejectDialogFragment != null) {
            mRejectDialogFragment.dismiss();
        }		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LogUtil.i(TAG_NAME, "onDestroy");
		finalizeView();
		super.onDestroy();
	}
	
	/**
	 * UrlSchemeInfo must be stored first, because determineGenderFlag and initializeView both read
	 * it back through getUserDefaults.
	 */
	private void initFlow() {
		UrlSchemeInfo.setUserDefaults(getURLScheme());
		determineGenderFlag();
		String phoneNumber = siManager.getUserPhoneNumber();
		String idCode = siManager.getIdCode();
		String telAuthId = siManager.getTelAuthId();
		String senderId = siManager.getGcmSenderId();
		// forceRegister is true whenever the stored sender ID differs from this constant; storing
		// the constant means later launches register without forcing.
		boolean forceRegister = "YOUR_GCM_SENDER_ID".equals(senderId) ? false : true;
		if(forceRegister) {
			siManager.setGcmSenderId("YOUR_GCM_SENDER_ID");
		}
		GCM.register(this, forceRegister);
		if(idCode == null || idCode.equals("")) {
			registerIdCode();
		}
		// Without a registered number the activity finishes here, and no SIP setup or timer is
		// started.
		if(!CommonUtils.isRegisteredPhoneNumber(phoneNumber, idCode, telAuthId)) {
			moveToPhoneNumberResiterActivity(this);
			finish();
		} else {
			initializeView();
		}
	}
	
	/**
	 * Finishing after the start removes this launcher from the back stack, so Back does not return
	 * to it.
	 */
	private void prepareForTransition(Intent intent) {
		startActivity(intent);
	    finish();
	}
	
	/**
	 * This and the other failure callbacks clear the delegate first, so no further SIP events
	 * reach an activity that is about to finish.
	 */
	public void connectionFailed() {
		LogUtil.i(TAG_NAME, "connectionFailed");
		SipService.setDelegate(null);
    	cancelLaunchWithMsg((String)getText(R.string.launch_msg_failed)+"(connectionFailed)" + "\n\n" + (String)getText(R.string.launch_msg_url_scheme_err));
	}
	
	public void registrationDone() {
		LogUtil.i(TAG_NAME, "registrationDone");
	}
	
	public void registrationFailed() {
		LogUtil.i(TAG_NAME, "registrationFailed");
		SipService.setDelegate(null);
		cancelLaunchWithMsg((String)getText(R.string.launch_msg_failed)+"(registrationFailed)" + "\n\n" + (String)getText(R.string.launch_msg_url_scheme_err));
	}
	
	public void registrationTimeout() {
		LogUtil.i(TAG_NAME, "registrationTimeout");
		SipService.setDelegate(null);
		cancelLaunchWithMsg((String)getText(R.string.launch_msg_failed)+"(registrationTimeout)" + "\n\n" + (String)getText(R.string.launch_msg_url_scheme_err));
	}
	
	public void inviteStartFailed() {
		LogUtil.i(TAG_NAME, "inviteStartFailed");
		SipService.setDelegate(null);
		cancelLaunchWithMsg((String)getText(R.string.launch_msg_failed)+"(inviteStartFailed)" + "\n\n" + (String)getText(R.string.launch_msg_url_scheme_err));
	}
	
	public void showIncomingCallSheet(String fromUsername) {
		LogUtil.i(TAG_NAME, "showIncomingCallSheet:" + fromUsername);
	}
	
	public void closeIncomingCallSheet() {
		LogUtil.i(TAG_NAME, "closeIncomingCallSheet");
		SipService.setDelegate(null);
		cancelLaunchWithMsg((String)getText(R.string.launch_msg_failed)+"(closeIncomingCallSheet)" + "\n\n" + (String)getText(R.string.launch_msg_url_scheme_err));
	}
	
	public void headphoneConncected() {
		LogUtil.i(TAG_NAME, "headphoneConncected");
	}
	
	public void headphoneDisconnected() {
		LogUtil.i(TAG_NAME, "headphoneDisconnected");
	}
	
	public void didDisconnect() {

	}

	@Override
	public void callStateChanged(String state) {
		LogUtil.i(TAG_NAME, "callStateChanged:" + state);
		// state must be a decimal integer string. Only 4, which finalizeView treats as the talking
		// state, is acted on.
		switch (Integer.valueOf(state)) {
		case 4://話し中-webCall
			
			MgiAudioManager mam = new MgiAudioManager(getApplicationContext());
			mam.setAudioModeInTalking(true);
			
			// Once the call is talking, the timer is stopped so outputLaunchLog cannot time out
			// and cancel an active call.
			if(timer != null) {
				timer.cancel();
			}
			if(cornerType == null) {
				cancelLaunchWithMsg("該当する番組がありません。");
			} else if(cornerType.equals("webCall")) {
				LogUtil.i(TAG_NAME, "callStateChanged: BUSY + webCall");
				// getUserGenderFlag returns the enum here, so this uses the UserGenderFlag
				// overload of recordCallHistoryFromWeb.
				recordCallHistoryFromWeb(getApplicationContext(), ctiId, getUserGenderFlag());
				Intent intent = new Intent(getApplicationContext(), KeypadActivity.class);
				intent.putExtra(AppConst.IntentKey.LAUNCH_FROM_WEB_FLAG.name(), true);
				if(getUserGenderFlag() == AppConst.UserGenderFlag.Female) {
					intent.putExtra(AppConst.IntentKey.LAUNCH_ON_FEMALE_MODE_FLAG.name(), true);
				}
				if(getUserGenderFlag() == AppConst.UserGenderFlag.Cust)	{
					intent.putExtra(AppConst.IntentKey.LAUNCH_ON_CUST_MODE_FLAG.name(), true);
				}
				prepareForTransition(intent);
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						cancelLaunchWithMsg("該当する番組がありません。");
					}
				});
			} 
			break;
		default:
			break;
		}
	}

	public void audioCallEstablished() {
	}
	
	
	private void initializeView() {
		UrlSchemeInfo urlInfo = UrlSchemeInfo.getUserDefaults();
		if(urlInfo == null) {
			LogUtil.e(TAG_NAME, "urlInfo == null, this is an unexpected event.");
			Intent intent = new Intent(this, DialActivityMale.class);
			prepareForTransition(intent);
		} else {
			// Forces the corner type to webCall, which is the value callStateChanged checks before
			// moving to the keypad.
			urlInfo.setCornerType("webCall");
			String tel = CommonUtils.getValidRegisteredUserPhoneNumber(siManager);		
			if(urlInfo.getGender() == UrlSchemeInfo.Gender.MALE) {
			}
			AppConst.UserPaidType paidType = siManager.getUserPaidType();
			String idCode = siManager.getIdCode();
			siManager.getTelAuthId();
			AppConst.UserGenderFlag genderFlag = siManager.getUserGenderFlag();
			// The phone number goes into the extension only when the user allows number
			// notification; otherwise an empty string is passed.
			tel = siManager.isNotifyPhoneNumber() ? tel : "";
			exten = CommonUtils.getExtenFromCti(urlInfo.getCtiId(), tel, genderFlag, idCode, paidType);
			
			SipAccount sip = new SipAccount();
			HashMap<String,String> sipMap = sip.getProgSipInfo(this);
			
			if(sipMap == null) {
				cancelLaunchWithMsg((String)getText(R.string.launch_msg_sip_info_err));
			} else {
				
				ctiId = urlInfo.getCtiId();
				cornerType = urlInfo.getCornerType();
				gender = urlInfo.getGender();
				phoneCall = urlInfo.getPhoneCall();
				sipAddr = sipMap.get("sip_addr");
				// A missing sip_tcp means UDP; a missing or non-numeric sip_port is 0, which the check
				// below refuses.
				useTransportTCP = "1".equals(sipMap.get("sip_tcp"));
				String sipUsername = sipMap.get("sip_username");
				String sipPass = sipMap.get("sip_pass");
				String sipPotrStr = sipMap.get("sip_port");
				int sipPort = (sipPotrStr != null && sipPotrStr.matches("\\d{1,5}")) ? Integer.parseInt(sipPotrStr) : 0;
				int sipCodec = CommonUtils.getAudioCodecWithServerValue(sipMap.get("sip_codec"));
								
				// A phoneCall of "0" opens the main tab screen without placing a call. The SIP
				// account obtained above is then left to finalizeView to release.
				if(phoneCall != null && phoneCall.equals("0")) {
					Intent i = new Intent(getApplicationContext(), AppMainTabActivity.class);
					startActivity(i);
					finish();
					return;
				}
				
				ViewingInfo.setUserDefaultsWithUrlInfo(urlInfo, this);	
				
				// Every field that SipSettingsInfo and invite need must be non-empty, and the port
				// must be non-zero. For example, sip_port "5060" passes, while an absent port (0)
				// stops the launch.
				if(sipAddr == null || sipAddr.length() == 0 || sipPort == 0 || sipUsername == null || sipUsername.length() == 0 || sipPass == null || sipPass.length() == 0 || exten == null || "".equals(exten)) {
					cancelLaunchWithMsg((String)getText(R.string.launch_msg_sip_info_err));
				} else {
					LogUtil.i(TAG_NAME, "----- Sip Info ----");
					LogUtil.i(TAG_NAME, "cti_id=" + ctiId);
					LogUtil.i(TAG_NAME, "exten=" + exten);
					LogUtil.i(TAG_NAME, "sip addr=" + sipAddr);
					LogUtil.i(TAG_NAME, "sip port="+sipPort);
					LogUtil.i(TAG_NAME, "sip tcp="+String.valueOf(useTransportTCP));
					LogUtil.i(TAG_NAME, "sip user=" + sipUsername);
					LogUtil.i(TAG_NAME, "sip pass=****");
					LogUtil.i(TAG_NAME, "-------------------");
					
					// The delegate is set before the settings are applied, so registration
					// callbacks raised by setSipInfo reach this activity.
					SipService.startMonitor();
					SipService.setDelegate(this);

					final SipSettingsInfo sipInfo = new SipSettingsInfo();
					sipInfo.setUsername(sipUsername);
					sipInfo.setPass(sipPass);
					sipInfo.setServAddr(sipAddr);
					sipInfo.setServPort(sipPort);
					sipInfo.setUseTransportTCP(useTransportTCP);
					sipInfo.setDtmfType(2);
					sipInfo.setCodecType(sipCodec);
					
					// setSipInfo runs on a separate thread, and its result comes back only through
					// the delegate callbacks.
					new Thread(new Runnable() {
						
						public void run() {
							SipService.setSipInfo(sipInfo);
						}
					}).start();	
					
					CommonUtils.registerPushToken(this);
					
					cnt = 0;
					invited = false;
					
					if(timer != null) {
						timer.cancel();
					}
					// Daemon timer with no initial delay. The first tick runs at once, and each
					// later tick follows one second after the previous one.
					timer = new Timer(true);
					timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							outputLaunchLog();
						}
					}, 0, 1000L);
				}
			}
		}
	}
	
    /**
     * Runs from onDestroy. It stops the timer and clears the launch fields, and it releases the
     * program SIP account unless a call is in progress.
     */
    private void finalizeView() {
    	
    	if (timer != null) {
    		timer.cancel();
    	}
    	cnt = 0;
    	invited = false;
    	exten = "";
    	ctiId = "";
    	cornerType = "";
    	sipAddr = "";
    	useTransportTCP = false;
    	
    	
    	// If a call is talking, the account is kept so the running call is not cut off.
    	if(SipService.callState() != 4/*TalkingState*/) {
	    	String sipUsername = SipService.sipUsername();
	    	if(sipUsername != null) {
	    		SipAccount sip = new SipAccount();
	    		if(sip.releaseProgSipInfo(sipUsername,this)) {
	    			LogUtil.i(TAG_NAME, sipUsername + "を解放しました。");
	    		} else {
	    			LogUtil.i(TAG_NAME, sipUsername + "を解放できませんでした。");
	    		}
	    	}
    	}
    }
    
    private void cancelLaunchWithMsg(final String msg) {
    	LogUtil.i(TAG_NAME, "cancelLaunchWithMsg#msg=" + msg);
    	// The one-second delay lets a pending state settle before the toast appears and
    	// TopActivity is opened as a new task with the stack above it cleared.
    	handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(LaunchActivity_20180316.this, msg, Toast.LENGTH_SHORT).show();	
				Intent intent = new Intent(getApplicationContext(), TopActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				prepareForTransition(intent);
			}
		}, 1000L);
    }
    
	/**
	 * Runs on the timer thread. Ticks with cnt 0 and 1 only count, which gives registration about
	 * two seconds. Ticks with cnt 2 through 19 invite once state 2 is seen. At cnt 20, about
	 * twenty seconds after start, the launch is abandoned.
	 */
	private void outputLaunchLog() {
		LogUtil.i(TAG_NAME, "outputLaunchLog:" + cnt);
		Log.i(TAG_NAME, "outputLaunchLog:" + cnt);
		if(cnt == 0) {
			cnt++;
		} else if(cnt == 1) {
	        cnt++;
		} else if(cnt < 20) {
			// invite once the call state reaches 2
			if(!invited && SipService.callState() == 2) {
				// The invite is posted to the handler, so the audio setup and SipService.invite
				// run on the activity's thread rather than the timer thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						invited = true;
						MgiAudioManager mam = new MgiAudioManager(getApplicationContext());
						mam.initializeAudioMode();
						SipService.invite(exten);
					}
				});
			}
			cnt++;
		} else {
			cancelLaunchWithMsg((String)getText(R.string.launch_msg_failed) + "(timeout)" + "\n\n" + (String)getText(R.string.launch_msg_url_scheme_err));
		}
	}
	
	/**
	 * Returns the link data only for ACTION_VIEW intents; any other launch yields null.
	 */
	private Uri getURLScheme() {
		Intent i = getIntent();
		String action = i.getAction();
		Uri uri = null;
		if (Intent.ACTION_VIEW.equals(action)) {
			uri = i.getData();
		}
		if(uri != null) {
			LogUtil.i(TAG_NAME, "getURLScheme extracted");
		}
		return uri;
	}
	
	/**
	 * Changes the stored flag only while it is NotAuthenticated. A null link info raises a
	 * NullPointerException that is caught, leaving the flag unchanged.
	 */
	private void determineGenderFlag() {
		AppConst.UserGenderFlag oldGenderFlag = siManager.getUserGenderFlag();
		if (oldGenderFlag == AppConst.UserGenderFlag.NotAuthenticated) {
			UrlSchemeInfo urlInfo = UrlSchemeInfo.getUserDefaults();
			try {
				gender = urlInfo.getGender();
				if(gender == UrlSchemeInfo.Gender.MALE) {
					siManager.setUserGenderFlag(AppConst.UserGenderFlag.Male);
					siManager.setUserStartFlag(true);
				} else if(gender == UrlSchemeInfo.Gender.FEMALE) {
					siManager.setUserGenderFlag(AppConst.UserGenderFlag.Female);
					siManager.setUserStartFlag(true);
				} else if(gender == UrlSchemeInfo.Gender.CUST) {
					siManager.setUserGenderFlag(AppConst.UserGenderFlag.Cust);
					siManager.setUserStartFlag(true);
				} else {
					throw new ParamInvalidException("invalid parameters");
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ParamInvalidException e) {
				LogUtil.e(TAG_NAME, "gender param is invalid: " + urlInfo.getGender());
			}
		}
	}
	
    /**
     * Only starts the activity. initFlow finishes this one itself.
     */
    protected void moveToPhoneNumberResiterActivity(Context context) {
		Intent intent = new Intent(context, SettingsPhoneNumberActivity.class);
		startActivity(intent);
    }
    
	/**
	 * Looks up the program by CTI ID in the table for the given gender. If it is not found and
	 * two-row history is enabled, the opposite gender's table is tried and the history is recorded
	 * under that gender. For example, with isFemale true, a female lookup of -1 and a male lookup
	 * of 12 record (12, MALE). If both lookups are negative, nothing is recorded.
	 */
	protected void recordCallHistoryFromWeb(Context context, String ctiId, boolean isFemale) {
		TableDao dao;
		if(isFemale) {
			dao = new TableFemaleDao(context);
		} else {
			dao = new TableMaleDao(context);
		}
		long programId = dao.findProgramIdByCtiId(ctiId);
		long gender = isFemale ? CallHistoryDao.Gender.FEMALE : CallHistoryDao.Gender.MALE;
		LogUtil.i(TAG_NAME, "cti_id="+ctiId+", programID="+programId);
		if(programId < 0) {
			if(siManager.isCallHistory2Rows()) {
				TableDao tmpdao;
				if(isFemale) {
					tmpdao = new TableMaleDao(context);
				} else {
					tmpdao = new TableFemaleDao(context);
				}
				gender = isFemale ? CallHistoryDao.Gender.MALE : CallHistoryDao.Gender.FEMALE;
				programId = tmpdao.findProgramIdByCtiId(ctiId);
			}
			if(programId < 0) {
				return;
			}
		}
		CallHistoryDao.updateById(context, programId, gender);
	}
	
	/**
	 * Male and Female use their own tables, and any other flag uses the Cust table. A negative
	 * program ID records nothing.
	 */
	protected void recordCallHistoryFromWeb(Context context, String ctiId, AppConst.UserGenderFlag genderFlag) {
		TableDao dao;
		if(genderFlag == AppConst.UserGenderFlag.Male) {
			dao = new TableMaleDao(context);
		} else if(genderFlag == AppConst.UserGenderFlag.Female) {
			dao = new TableFemaleDao(context);
		} else {
			dao = new TableCustDao(context);
		}
		long programId = dao.findProgramIdByCtiId(ctiId);
		LogUtil.i(TAG_NAME, "cti_id="+ctiId+", programID="+programId + ", genderFlag=" + genderFlag.toString());
		if(programId < 0) {
			return;
		}
		CallHistoryDao.updateById(context, programId, genderFlag);
	}
	
	private void registerIdCode() {
		String idCode;
		String token;
		// A non-null mRegisterTimer means polling has already started, so a second call does
		// nothing.
		if(mRegisterTimer == null) {
			if(!GCM.isValidGCM(mActivity)) {
				// Without a valid GCM setup, the logged device UUID is sent as the token, and the
				// ID code is fetched straight away.
				token = A9SoftPhoneUtil.logUUID(mActivity.getApplicationContext());
				idCode = CommonUtils.getIdCodeFromAppServer(getApplicationContext(), token);
				siManager.setIdCode(idCode);
			} else {
				// poll until the device token is available
				mRegisterTimer = new Timer();
				// Checks every three seconds after a one-second delay, and cancels itself once a
				// non-empty registration ID yields an ID code.
				mRegisterTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						String token = siManager.getGcmRegistrationId();
						if(token!=null && !token.equals("")) {
							mRegisterTimer.cancel();
							String idCode = CommonUtils.getIdCodeFromAppServer(getApplicationContext(), token);
							siManager.setIdCode(idCode);
						} else {
							LogUtil.i(TAG_NAME, "the diveice token has not been provided.");
						}
					}
				}, 1000L, 3000L);
			}
		}
	}
	
	
	/**
	 * A zero displayTime or empty message sends the task to the back immediately. Otherwise the
	 * dialog is shown, and the task is sent back and finished after displayTime milliseconds.
	 */
	private void terminate(Context ctx, Long displayTime, String msg){
		if(displayTime == 0 || msg == null || msg.equals("")){
	        // Close myApplication
	        moveTaskToBack(true);
	        finish();
		}else {
			showExitDialog(ctx, displayTime, msg);
	        Handler handler = new Handler(); 
	        handler.postDelayed(new Runnable(){
	            @Override
	            public void run(){
	                moveTaskToBack(true);
	                finish();
	            }
	        }, displayTime);
		}
	}
	
	/**
	 * The dialog closes itself after displayTime milliseconds, the same delay terminate uses
	 * before finishing.
	 */
	private void showExitDialog(Context ctx, Long displayTime, String msg){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
		alertDialog.setMessage(msg);
		final AlertDialog alert;
		alert = alertDialog.create();
        Handler handler = new Handler(); 
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                alert.dismiss();
            }
        }, displayTime);
        alert.show();
    }

}
