/*
 * Runs the in-call keypad screen: pressed keys play a local DTMF tone, are shown in a rolling
 * 16-character display and are sent as an HTTP request along with the active extension. The layout
 * and speaker images are chosen from launch extras or the stored user gender, before any view is
 * looked up. A single-thread scheduler sends a ping request every two seconds while the screen is
 * resumed, and is shut down in onDestroy. SipService call-state callbacks and the End button both
 * lead to closeView, and onDestroy tears down the tone generator, the SIP account, the speaker
 * state and the SIP service.
 */
package jp.garvafen.keypad.dialactivity;

import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.garvafen.keypad.AppConst;
import jp.garvafen.keypad.CommonUtils;
import jp.garvafen.keypad.Prefs;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.SettingsInfoManager;
import jp.garvafen.keypad.TopActivity;
import jp.garvafen.keypad.corneractivity.RejectDialogFragment;
import jp.garvafen.keypad.originalview.OriginalBtn;

public class KeypadActivity_20180316 extends SipCommonActivity {

	private static final String TAG_NAME = "KeypadActivity";
	/**
	 * Created during construction on the main thread, so runnables posted here run on the UI
	 * thread, which callStateChanged and closeView depend on.
	 */
	private Handler handler = new Handler();

	private OriginalBtn mButtonSpeaker;
	private OriginalBtn mButtonSettings;
	private boolean isSpeaker = false;
	private boolean isMale = true;
	private boolean isLaunchFromWeb = false;
	private AppConst.UserGenderFlag genderFlag;

	private ToneGenerator mToneGenerator;
	private TextView mTextViewPushedDigits = null;
	private boolean isFirstTimer;
	private Vibrator mVibrator;


	public static int cnt = 0;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.i(TAG_NAME, "onCreate");
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because genderFlag picks which of the three layouts is
		// inflated.
		parseLaunchFlags();
		if(genderFlag == AppConst.UserGenderFlag.Male){
			setContentView(R.layout.activity_keypad_male);
		}else
		if(genderFlag == AppConst.UserGenderFlag.Female){
			setContentView(R.layout.activity_keypad_female);
		}else {
			setContentView(R.layout.activity_keypad_cust);
		}

		mButtonSpeaker = (OriginalBtn)findViewById(R.id.btnSpeaker);

		mButtonSettings = (OriginalBtn)findViewById(R.id.btnSettings);

		mTextViewPushedDigits = (TextView) findViewById(R.id.textViewPushedDigits);
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Plays the local key-press tone; it is released in finalizeView, so it lives until
		// onDestroy.
		mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);

		// Only creates the executor; pinging begins in onResume through startScheduledTimer.
		createtScheduledTimer();

		setOnClickListenerEditDialNumbers();
        setOnClickListenerShowSettings();
		setOnClickListenerEnd();
		setOnClickListenerSpeaker();
		initializeView();

	}

	@Override
	protected void onResume() {
        LogUtil.i(TAG_NAME, "onResume");
    	// Runs before super.onResume so the SipService delegate and the current call state are in
    	// place first; if the call has already ended, this can close the screen at once.
    	setSettingsView();
		super.onResume();

		// Waits 1.5 seconds, then reapplies the stored speaker flag and volume.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				restoreUserAudioSettings();
			}
		}, 1500);

		startScheduledTimer();

		boolean didCloseRejectDialog = Prefs.getDidCloseRejectDialog();
		LogUtil.d(TAG_NAME, "didCloseRejectDialog:"+ didCloseRejectDialog);
		// The reject check runs only while the stored flag says the reject dialog has not been
		// closed.
		if(didCloseRejectDialog == false){
			if (!CommonUtils.isNetConnected(this)) {
				Toast.makeText(this, "インターネットへの接続が確認できません。", Toast.LENGTH_LONG).show();
			}else{

				String jsonStr = CommonUtils.requestRejectFlg();
				HashMap<String, String> resultMap = CommonUtils.toResultMapFromJsonString(jsonStr);
				boolean isReject = false;
				String result = resultMap.get("result");
				// Any missing or non-"0" result or rej_flg counts as a reject; for example result
				// "0" with rej_flg "1" sets isReject, and only both being "0" leaves it false.
				if(result == null || !result.equals("0")){
					isReject = true;
				}
				String rej_flg = resultMap.get("rej_flg");
				if(rej_flg == null || !rej_flg.equals("0")){
					isReject = true;
				}

				String comment = resultMap.get("comment");
				// Blank or missing comment and url are replaced with defaults, so showRejectDialog
				// never receives null or empty strings.
				if(comment == null || comment.length() == 0){
					comment = " ";
				}
				String url = resultMap.get("url");
				if(url == null || url.length() == 0){
					url = "https://play.google.com/store/apps/";
				}

				if(isReject){
					// showRejectDialog is overridden below with an empty body, so in this class a
					// reject result displays nothing.
					showRejectDialog(comment, url);
				}
			}
		}

	}

    @Override
    protected void onPause() {
        LogUtil.i(TAG_NAME, "onPause");
		if(mRejectDialogFragment != null){
			LogUtil.i(TAG_NAME, "mRejectDialogFragment dissmiss");
			mRejectDialogFragment.dismiss();
		}
        super.onPause();

	}

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
    	LogUtil.i(TAG_NAME, "onDestroy");
		// Stops pinging before finalizeView tears down the SIP service, so no ping is queued for a
		// call that is going away.
		shutdownScheduledTimer();

        finalizeView();
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
    	LogUtil.i(TAG_NAME, "onRestart");
        super.onRestart();

    }



	/**
	 * Shared by the create, start and shutdown methods; its future is kept so a later start can
	 * cancel the running schedule.
	 */
	private ScheduledExecutorService mSendPingScheduledService;
	private ScheduledFuture<?> mSendPingScheduledFuture;

	private void createtScheduledTimer(){
		mSendPingScheduledService = Executors.newSingleThreadScheduledExecutor();
	}

	private void shutdownScheduledTimer(){
		// cancel(true) also interrupts a ping that is running; shutdown afterwards refuses new
		// schedules, so startScheduledTimer only logs once this has run.
		if(mSendPingScheduledFuture != null && !mSendPingScheduledFuture.isCancelled()){
			mSendPingScheduledFuture.cancel(true);
		}
		if(mSendPingScheduledService != null && !mSendPingScheduledService.isShutdown()){
			mSendPingScheduledService.shutdown();
		}
	}

	private void startScheduledTimer() {
		if(mSendPingScheduledService != null && !mSendPingScheduledService.isShutdown()){
			// Cancels any earlier schedule so repeated onResume calls keep only one ping loop.
			if(mSendPingScheduledFuture != null && !mSendPingScheduledFuture.isCancelled()){
				mSendPingScheduledFuture.cancel(true);
			}
			mSendPingScheduledFuture = mSendPingScheduledService.scheduleWithFixedDelay(
					new Runnable() {
						@Override
						public void run() {
							// Pings are skipped while SipService reports paused audio, but the
							// schedule keeps running and resumes pinging once audio is unpaused.
							if(SipService.isPauseAudio()){
								LogUtil.i(TAG_NAME, "not send ping for pauseAudio");
							}else{
								sendPing();
							}
						}
					},
					0,
					2,
					TimeUnit.SECONDS
			);
		}else{
			LogUtil.i(TAG_NAME, "invalid mSendPingScheduledService");
		}
	}


    private void pauseScheduledTimer(){
		if(mSendPingScheduledFuture != null && !mSendPingScheduledFuture.isCancelled()){
			mSendPingScheduledFuture.cancel(true);
		}
    }


	/* * ダイヤルキーボタン --- start --- */

	private void setOnClickListenerEditDialNumbers(){

		// Indexes 0-9 are the digit keys, 10 is "*" and 11 is "#"; getBtnRid maps each index to
		// its view id.
		for(int i = 0; i<=11; i++) {

			final int btnRid = getBtnRid(i);

			// An index with no mapped button returns 0 and is skipped, so findViewById never
			// receives id 0.
			if (btnRid == 0) {
				continue;
			}
			final OriginalBtn btn = (OriginalBtn) findViewById(btnRid);

			final int number = i;

			btn.setEnabled(true);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					String digit = String.valueOf(number);
					if(number == 10){
						digit = "*";
					}
					if(number == 11){
						digit = "#";
					}
					updatePushedDigits(mTextViewPushedDigits, digit);
					String str;

					// The tone lasts 100 ms and is played before the request goes out, so the user
					// hears feedback even when the network is slow.
					mToneGenerator.startTone(CommonUtils.getToneDtmf(number), 100);
					if(number < 10) {
						str = String.valueOf(number);
					}else
					if(number == 10) {
						str = "*";
					}else{
						str = "#";
					}
					LogUtil.i(TAG_NAME, str);
					// afterEnabled true means the key is enabled again once the background request
					// and its pause finish.
					sendNumbers(str, btn, true);
				}
			});
		}
	}

	private void setOnClickListenerShowSettings(){
		// 設定/オプションボタン
		final OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnSettings);
			btn.setEnabled(true);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(KeypadActivity_20180316.this, SettingsVolumeActivity.class);
					startActivity(intent);

					// The button stays disabled while the settings screen is open; setSettingsView
					// enables it again when this screen resumes.
					btn.setEnabled(false);
				}
			});
	}

	private void setOnClickListenerEnd() {
        final OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnEnd);

		btn.setEnabled(true);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeView();
			}
		});

	}

	private void setOnClickListenerDisabled() {
		final OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnEnd);
		btn.setEnabled(false);
		btn.setAlpha(128);
		// Replaces the End listener with a no-op, so a tap does nothing even if the button is
		// enabled again.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//何もしない
			}
		});
	}

	private void setOnClickListenerSpeaker() {
		final OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnSpeaker);
		btn.setEnabled(true);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isSpeaker holds the state before this tap; the released image and
				// setSpeaker(false) apply when it was on, and the pressed image and
				// setSpeaker(true) when it was off.
				if(isSpeaker){
					int rid;
					if(isCust()){
						rid = R.drawable.c02_botton_speaker_fill;
					}else
					if(isMale()) {
						rid = R.drawable.m02_botton_speaker;
					}else{
						rid = R.drawable.f02_botton_speaker_f;
					}
					btn.setImageResource(rid);

					SipService.setSpeaker(false, KeypadActivity_20180316.this);
					siManager.setSpeaker(false);
                    LogUtil.i(TAG_NAME,"スピーカOFF");
				}else{

					int rid;
					if(isCust()){
						rid = R.drawable.c02_bottondown_speaker;
					}else
					if(isMale()) {
						rid = R.drawable.m02_bottondown_speaker;
					}else{
						rid = R.drawable.f02_bottondown_speaker_f;
					}
					btn.setImageResource(rid);

					SipService.setSpeaker(true, KeypadActivity_20180316.this);
					siManager.setSpeaker(true);
                    LogUtil.i(TAG_NAME,"スピーカON");
				}
				// Flipped only after SipService and siManager are updated, so the UI flag follows
				// the applied state.
				isSpeaker = isSpeaker ? false : true;
			}
		});
	}

	@Override
	public void callStateChanged(String stateStr) {
		super.callStateChanged(stateStr);
		// The state arrives as a decimal string; a non-numeric value makes Integer.valueOf throw
		// before anything is posted.
		final int state = Integer.valueOf(stateStr);
		handler.post(new Runnable() {
			@Override
			public void run() {
				// States 2, 3 and 4 keep the screen open; any other state closes it, which also
				// happens when setSettingsView reports the current state on resume.
				switch (state) {
					case 2:
					case 3:
					case 4:
						break;
					default:
						closeView();
				}
			}
		});
	}

    @Override
	protected void initializeView() {
        super.initializeView();

        setSensorProximity();
        // Keeps the display on during the call; finalizeView clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if(mTextViewPushedDigits != null) {
			mTextViewPushedDigits.setText("");
		}

	}

	@Override
	protected void finalizeView() {
		LogUtil.i(TAG_NAME, "finalizeView");
        unsetSensorProximity();
        mToneGenerator.release();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// SIPアカウントを解放
		if(SipService.callState() != 4){
			String sipUsername = SipService.sipUsername();
			if(sipUsername != null){
				SipAccount sip = new SipAccount();
				if(sip.releaseProgSipInfo(sipUsername, this)){
					LogUtil.i(TAG_NAME, sipUsername+"を解放しました。");
				}else{
					LogUtil.i(TAG_NAME, sipUsername+"を解放できませんでした。");
				}
			}
		}

		if(siManager != null){
			// Clears the stored extension so sendNumbers and sendPing fall back to
			// SipService.talkingSipUsername.
			siManager.setExten("");
		}
        SipService.setSpeaker(false, this);
        SipService.setDelegate(null);

        SipService.bye();
		// 停止は別スレッドで実行
		new Thread(new Runnable() {
			@Override
			public void run() {
				SipService.stop();
			}
		}).start();
        super.finalizeView();


    }


	private int getBtnRid(int i) {
		int btnRid = 0;
		switch(i) {
			case 0 :
				btnRid = R.id.btnZero;
				break;
			case 1 :
				btnRid = R.id.btnOne;
				break;
			case 2 :
				btnRid = R.id.btnTwo;
				break;
			case 3 :
				btnRid = R.id.btnThree;
				break;
			case 4 :
				btnRid = R.id.btnFour;
				break;
			case 5 :
				btnRid = R.id.btnFive;
				break;
			case 6 :
				btnRid = R.id.btnSix;
				break;
			case 7 :
				btnRid = R.id.btnSeven;
				break;
			case 8 :
				btnRid = R.id.btnEight;
				break;
			case 9 :
				btnRid = R.id.btnNine;
				break;
			case 10 :
				btnRid = R.id.btnAst;
				break;
			case 11 :
				btnRid = R.id.btnSharp;
				break;

			// Any index outside 0-11 returns 0, which the caller treats as no button.
			default :
				break;
		}
		return btnRid;
	}

	protected final void sendNumbers(final String str, final OriginalBtn btn, final boolean afterEnabled){

		LogUtil.i(TAG_NAME, "sendNumbers:" + str);

		// The pressed key is dimmed and disabled until the request finishes, so a second tap on it
		// cannot queue a parallel request.
		if(btn != null) {
			btn.setEnabled(false);
			btn.setAlpha(0.25f);
		}

		String extenStr = "";
		if(siManager != null) {
			extenStr = siManager.getExten();
			LogUtil.i(TAG_NAME, "requestDtmf exten(siManager)=" + extenStr);
		}

		// The siManager extension wins; SipService.talkingSipUsername is used when siManager is
		// null or its extension is empty.
		if(extenStr.equals("")){
			extenStr = SipService.talkingSipUsername();
			LogUtil.i(TAG_NAME, "requestDtmf exten(SipService)=" + extenStr);
		}

		final String exten = extenStr;
		AsyncTask<Object, Integer, Integer> task = new AsyncTask<Object, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Object... params) {
				String requestDtmf = "";
				int sleepTimeAfterRequest = 0;
				for( int i=0; i< str.length(); i++){
					char ch = str.charAt(i);
					String key = String.valueOf(ch);
					// The request encodes "#" as "s" and "*" as "k"; for example "12#" becomes
					// "12s".
					if(key.equals("#")){
						key = "s";
					}else if(key.equals("*")){
						key = "k";
					}
					requestDtmf = requestDtmf + key;
					// Adds 100 ms per key, so "12#" waits 300 ms after the request before the
					// button is enabled again, spacing out consecutive keys.
					sleepTimeAfterRequest += 100;
				}
				// Runs on the AsyncTask worker thread, since the blocking HTTP call cannot run on
				// the UI thread.
				String result = requestDtmf(requestDtmf, exten);
				LogUtil.i(TAG_NAME, "requestDtmf=" + requestDtmf + "& exten=" + exten + " --> result=" + result);
				try {
					Thread.sleep(sleepTimeAfterRequest);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if(afterEnabled && btn != null) {
					btn.setEnabled(true);
					btn.setAlpha(1.0f);
				}
			}
		};
		task.execute(KeypadActivity_20180316.this);
	}



	private String requestDtmf(final String dtmf, final String exten) {
		String result = "";
		// A null extension or key string makes no request and returns an empty string.
		if((dtmf == null) || (exten == null)){
			LogUtil.i(TAG_NAME, "requestDtmf parameter is null");
		}else {
			try {
				String endpoint = "http://sip.voice-service.example/sipapi/sip_dtmf.php";
				// Both values are URL-encoded as UTF-8 so they stay valid query parameters.
				String _uri = endpoint + "?dtmf=" + URLEncoder.encode(dtmf, "UTF-8") + "&exten=" + URLEncoder.encode(exten, "UTF-8");
				LogUtil.i(TAG_NAME, "requestDtmf: uri=" + _uri);
				URL url = new URL(_uri);
				URLConnection uc = url.openConnection();

				InputStream is = uc.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String s;
				// Lines are joined with no separators, so a multi-line response comes back as one
				// string.
				while ((s = reader.readLine()) != null) {
					result += s;
				}
				reader.close();
				LogUtil.i(TAG_NAME, "requestToPHPServer-result:" + result);
				return result;
			} catch (MalformedURLException ex) {
				LogUtil.i(TAG_NAME, "requestDtmf MalformedURLException");
			} catch (IOException ex) {
				LogUtil.i(TAG_NAME, "requestDtmf cannnot connect");
			}
		}

		return result;

	}



	/**
	 * Called from the scheduler thread every two seconds; it reads the extension the same way as
	 * sendNumbers, then hands the blocking request to an AsyncTask.
	 */
	protected final void sendPing(){

		String extenStr = "";
		if(siManager != null) {
			extenStr = siManager.getExten();
			LogUtil.i(TAG_NAME, "requestPing exten(siManager)=" + extenStr);
		}

		if(extenStr.equals("")){
			extenStr = SipService.talkingSipUsername();
			LogUtil.i(TAG_NAME, "requestPing exten(SipService)=" + extenStr);
		}

		final String exten = extenStr;
		AsyncTask<Object, Integer, Integer> task = new AsyncTask<Object, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Object... params) {
				String result = requestPing(exten);
				LogUtil.i(TAG_NAME, "requestPing & exten=" + exten + " --> result=" + result);
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {

			}
		};
		task.execute(KeypadActivity_20180316.this);
	}


	private String requestPing(final String exten) {
		String result = "";
		if(exten == null){
			LogUtil.i(TAG_NAME, "requestPing parameter is null");
		}else {
			try {
				String endpoint = "http://sip.voice-service.example/sipapi/sip_ping.php";
				// The query starts with "?&", giving an empty first parameter before exten.
				String _uri = endpoint + "?&exten=" + URLEncoder.encode(exten, "UTF-8");
				LogUtil.i(TAG_NAME, "requestPing: uri=" + _uri);
				URL url = new URL(_uri);
				URLConnection uc = url.openConnection();

				InputStream is = uc.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String s;
				// The response is only logged by the caller; its content does not affect the
				// schedule.
				while ((s = reader.readLine()) != null) {
					result += s;
				}
				reader.close();
				LogUtil.i(TAG_NAME, "requestToPHPServer-result:" + result);
				return result;
			} catch (MalformedURLException ex) {
				LogUtil.i(TAG_NAME, "requestPing MalformedURLException");
			} catch (IOException ex) {
				LogUtil.i(TAG_NAME, "requestPing cannnot connect");
			}
		}

		return result;

	}




	private RejectDialogFragment mRejectDialogFragment;

	// この画面では拒否ダイアログを表示しない
	@Override
	protected void showRejectDialog(String comment, String url) {
	}



	// ---- 終了 ----
	protected final void closeView() {
		LogUtil.i(TAG_NAME, "closeView");

		// The speaker is turned off, the delegate cleared and the call hung up at once, so no
		// later call-state callback reaches this activity while the finish is pending.
		SipService.setSpeaker(false, this);
		SipService.setDelegate(null);
		SipService.bye();

		handler.post(new Runnable() {
			@Override
			public void run() {

				LogUtil.i(TAG_NAME, "isLaunchFromWeb2:" + isLaunchFromWeb);

				// A screen opened from the web has no screen of this app behind it, so TopActivity
				// is started in a new task with the back stack above it cleared and the splash
				// screen skipped.
				if(isLaunchFromWeb){
					Intent intent = new Intent(getApplicationContext(), TopActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra(AppConst.IntentKey.NO_SPLASH_SCREEN_FLAG.name(), true);
					startActivity(intent);
				}

				//参照されないことを保証
				getIntent().removeExtra(AppConst.IntentKey.LAUNCH_FROM_WEB_FLAG.name());

				// Finishing leads to onDestroy, which runs finalizeView and repeats the SipService
				// teardown.
				finish();
			}
		});

	}

	protected final void setSettingsView() {
		// Sets this activity as the SipService delegate and then reports the current state at
		// once, so a call that ended while the screen was away closes it.
		SipService.setDelegate(this);
		SipService.startMonitor();
		callStateChanged(SipService.callStateStr());

		mButtonSettings.setEnabled(true);

		if(siManager == null){
			// siManager is created on first use here, before the speaker and volume methods below
			// read it.
			siManager = SettingsInfoManager.sharedManager(this);
		}
		siManager.setAudioVolumeLastValue();// 発信時の前に保持した音量値。一定時間後にvolumeに復帰させる。

		isSpeaker = siManager.isSpeaker();

		LogUtil.i(TAG_NAME, "speaker="+String.valueOf(isSpeaker));

		mButtonSpeaker.setEnabled(true);
		if(isSpeaker){
			//スピーカオンで発信された場合
			mButtonSpeaker.setImageResource(R.drawable.m04_bottondown_speaker);
		}
		siManager.setSpeaker(isSpeaker);
	}



	private void parseLaunchFlags(){
		// Web launches read the gender from extras and remove them after reading, so they are not
		// applied again; other launches use the stored gender from siManager.
		isLaunchFromWeb = getIntent().getBooleanExtra(AppConst.IntentKey.LAUNCH_FROM_WEB_FLAG.name(), false);
		LogUtil.i(TAG_NAME, "isLaunchFromWeb3:" + isLaunchFromWeb);
		if(isLaunchFromWeb){
			isMale = true;
			genderFlag = AppConst.UserGenderFlag.Male;
			boolean isFemale = getIntent().getBooleanExtra(AppConst.IntentKey.LAUNCH_ON_FEMALE_MODE_FLAG.name(), false);
			if(isFemale){
				isMale = false;
				getIntent().removeExtra(AppConst.IntentKey.LAUNCH_ON_FEMALE_MODE_FLAG.name());
				genderFlag = AppConst.UserGenderFlag.Female;
			}
			boolean isCust = getIntent().getBooleanExtra(AppConst.IntentKey.LAUNCH_ON_CUST_MODE_FLAG.name(), false);
			// Checked after the female flag, so when both extras are set the custom layout wins.
			if(isCust){
				isMale = false;
				getIntent().removeExtra(AppConst.IntentKey.LAUNCH_ON_CUST_MODE_FLAG.name());
				genderFlag = AppConst.UserGenderFlag.Cust;
			}
		}else{
			isMale = siManager.getUserGenderFlag() == AppConst.UserGenderFlag.Male ? true : false;
			genderFlag = siManager.getUserGenderFlag();
		}
	}

	private boolean isMale(){

		return isMale;
	}

	private void restoreUserAudioSettings(){

		// Registers the speaker listener again so its image and state match the restored flag.
		isSpeaker = siManager.isSpeaker();
		SipService.setSpeaker(isSpeaker, this);
		setOnClickListenerSpeaker();

		int audioVolume = siManager.getAudioVolume();
		siManager.chgVolume(audioVolume);
	}



	private void updatePushedDigits(TextView textViewPushedDigits, String digit){

		if(textViewPushedDigits != null){
			String pushedDigits = textViewPushedDigits.getText().toString();
			// Shows at most 16 characters: at 16 or more the first is dropped and 15 are kept
			// before appending, so "0123456789012345" plus "6" becomes "1234567890123456".
			if(pushedDigits.length() >= 16){
				pushedDigits = pushedDigits.substring(1, 16);
			}
			pushedDigits += digit;

			textViewPushedDigits.setText(pushedDigits);
		}
	}


}
