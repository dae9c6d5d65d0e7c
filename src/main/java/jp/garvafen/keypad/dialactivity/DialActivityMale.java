/*
 * Dial keypad screen for a SIP softphone. onCreate chooses the background, starts AppDelegate,
 * copies a dummy SIP account into UserSettingsInfo and marks it changed, then wires the keypad,
 * delete, settings, call and speaker buttons. Keypad presses build dialNumbersStr, which the call
 * button hands to SipService.invite. initializeView pushes changed SIP settings into SipService
 * and replays the current call state through callStateChanged. That method, on the UI thread,
 * re-enables calling when idle, moves to TalkingActivity when talking, and disables the call
 * button otherwise. While the screen is resumed, a 30-second timer re-registers with the server,
 * and the speaker choice is saved in SettingsInfoManager and restored on resume.
 */
package jp.garvafen.keypad.dialactivity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.co.bravino.a9softphoneapi.SipSettingsInfo;
import jp.garvafen.keypad.AppDelegate;
import jp.garvafen.keypad.CommonUtils;
import jp.garvafen.keypad.MgiAudioManager;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.SettingsInfoManager;
import jp.garvafen.keypad.originalview.OriginalBtn;

public class DialActivityMale extends SipCommonActivity{
	
	// タグ名
	private static final String TAG_NAME = "DialActivityMale";
	
	// メンバ
	private Handler handler = new Handler();
	/**
	 * Created in onCreate and released by finalizeView from onDestroy.
	 */
	private ToneGenerator mToneGenerator;
	private Vibrator mVibrator;
	/**
	 * Rebuilt by startRegisterTimer on every resume and cancelled in onPause, so no REGISTER is
	 * sent while the screen is in the background.
	 */
	private Timer registerTimer;
	/**
	 * Makes privateRegister skip the first timer tick after each start.
	 */
	private boolean isFirstTimer = false;
	/**
	 * Repeat-delete task for a long press; replaced on each long press and cancelled by the delete
	 * button's touch listener.
	 */
	private ContinuouslyDelete deleter;
	private boolean isSpeaker = false;
	/**
	 * Full dialled string; the text view may show only a shortened form of it (see
	 * setTextDialNumber).
	 */
	private String dialNumbersStr = "";
	/**
	 * Set when settings is opened, so the next onResume re-runs initializeView to pick up SIP
	 * settings changed there.
	 */
	private boolean isTransitionToSettings = false;
	private SettingsInfoManager siManager = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	LogUtil.i(TAG_NAME, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sip_dial_male);
        
        // シングルトン保持
        if(siManager==null) siManager = SettingsInfoManager.sharedManager(this);

        // 背景画像の変更
        Drawable mDrawableBg;
        if(siManager.isDummyBackGround()==true){
        	mDrawableBg = getResources().getDrawable(R.drawable.m01_bg_main_blue);
        }else{
        	mDrawableBg = getResources().getDrawable(R.drawable.m01_bg_main);
        }
        // setBackground exists only from API 16 (Jelly Bean), so older devices use the deprecated
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
        	((RelativeLayout)findViewById(R.id.firstRelativeLayout)).setBackgroundDrawable(mDrawableBg);
        }else{
        	((RelativeLayout)findViewById(R.id.firstRelativeLayout)).setBackground(mDrawableBg);
        }
        
        
        // AppDelegate初期化.
        AppDelegate appDelegate = AppDelegate.sharedManager();
        appDelegate.applicationDidFinishLaunchingWithOptions(this.getApplicationContext(), null);
        
        // SIPアカウントの更新
        // アカウントをダミーに変更
        UserSettingsInfo userInfo = UserSettingsInfo.getUserDefaults(this);
        SipAccount sip = new SipAccount();
        SipAccount.SipParam sipParam = sip.getDummySipInfo(this);
        // With no dummy account, the username is cleared and the change flag stays false, so
        // initializeView does not push SIP info to SipService.
        if(sipParam == null){
            // アカウントなし。
        	Toast.makeText(this, "利用可能な番号がありません", Toast.LENGTH_SHORT).show();
            userInfo.setUsername("");
            UserSettingsInfo.setChgSipInfo(false);
        }else{
        	userInfo.setUsername(sipParam.getUsername());
            userInfo.setPass(sipParam.getPass());
            userInfo.setServAddr(sipParam.getAddr());
            userInfo.setServPort(sipParam.getPort());
            userInfo.setUseTransportTCP(sipParam.isUseTcp());
            userInfo.setCodecType(sipParam.getCodecType());
            userInfo.setDtmfType(sipParam.getDtmfType());
            // A true flag makes initializeView, called at the end of onCreate, start the monitor
            // and hand the new SIP info to SipService.
            UserSettingsInfo.setChgSipInfo(true);
        }
        UserSettingsInfo.setUserDefaults(userInfo, this);
        
        
        // リスナーセット
        setOnClickListenerEditDialNumbers();
        setOnClickListenerDeleteDialNumbres();
        setOnClickListenerShowSettings();
        setOnClickListenerCall();
        setOnClickListenerSpeaker();
        
        // 初期化
        mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        // Key-press tones play on the DTMF stream at the generator's maximum volume.
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
        unsetSensorProximity();
        
        // Runs after the listeners are set, because the replayed call state may replace the call
        // button's listener.
        initializeView();
    }
    @Override
    protected void onRestart(){
    	// Whenever this instance is restarted after being stopped, it is ended instead of shown
    	// again.
    	finish();
    	super.onRestart();
    }
    
    @Override
    protected void onResume(){
    	LogUtil.i(TAG_NAME, "onResume");

    	super.onResume();
    	
    	// 音量変更
    	restoreUserAudioSettings();
    	
    	// 画面遷移後
    	if(isTransitionToSettings == true){
    		initializeView();
    		isTransitionToSettings = false;
    	}
    	
    	// REGISTERタイマー開始
    	startRegisterTimer();
    }
    @Override
    protected void onPause(){
    	LogUtil.i(TAG_NAME, "onPause");
    	if(registerTimer != null){
    		registerTimer.cancel();
    	}
    	super.onPause();
    }
    
    @Override
    protected void onStop(){
    	LogUtil.i(TAG_NAME, "onStop");
    	super.onStop();
    	if(isTransitionToSettings == false){
    		// 画面遷移でない場合（ホームボタンなどで裏に回った）場合
    	}
    }
    
    @Override
    protected void onDestroy(){
    	LogUtil.i(TAG_NAME, "onDestroy");
    	finalizeView();
    	super.onDestroy();
    }
    
    
    
    
    
    
	/**
	 * 電話番号編集用ユーザボタンリスナーセット
	 */
	private void setOnClickListenerEditDialNumbers(){
		final TextView textDialNumbers = (TextView)findViewById(R.id.textDialNumbers);
		// Editing starts from whatever text the layout gives the number view.
		dialNumbersStr = textDialNumbers.getText().toString();
		
		// Indexes 0–11 map through getBtnRid to digits, "*" and "#". Index 12, the delete button,
		// is wired separately.
		for (int i = 0; i < 12; i++) {
			int rid = getBtnRid(i);
			if (rid != 0) {
				OriginalBtn btn = (OriginalBtn)findViewById(rid);
				final int number = i;
				btn.setEnabled(true);
				btn.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						// Index 10 appends "*" and index 11 appends "#". The same index picks the
						// DTMF tone through getToneDtmf, which plays for 100 ms.
						if (number < 10 ) {
							dialNumbersStr += String.valueOf(number);
						} else if (number == 10 ) {
							dialNumbersStr += "*";
						} else if (number == 11 ) {
							dialNumbersStr += "#";
						}
						setTextDialNumber();
						mToneGenerator.startTone(CommonUtils.getToneDtmf(number), 100);
					}
				});
			}
		}
	}
	/**
	 * 電話番号編集用剛最消去、リスナーセット
	 */
	private void setOnClickListenerDeleteDialNumbres(){
		final TextView textDialNumbers = (TextView)findViewById(R.id.textDialNumbers);
		// Index 12 maps to btnDelete in getBtnRid.
		int rid = getBtnRid(12);
		Button deleteButton = (Button)findViewById(rid);
		deleteButton.setEnabled(true);
		deleteButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				deleteNumber();
			}
		});
		// A long press starts repeated deletion, one character every 100 ms, until the task is
		// cancelled.
		deleteButton.setOnLongClickListener(new View.OnLongClickListener(){
			public boolean onLongClick(View v) {
				deleter = new ContinuouslyDelete(textDialNumbers);
				deleter.execute();
				return true;
			}
		});
		// Cancels a running deleter on touch events such as the finger lifting. Returning false
		// lets the button still handle click and long-click.
		deleteButton.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				// タッチイベントのフックの為にAsincTaskを利用.
				if(deleter != null){
					// カウントを終了する.
					deleter.cancel(true);
				}
				return false;
			}
		});
	}
	/**
	 * セッティングボタンリスナーセット
	 */
	private void setOnClickListenerShowSettings(){
		OriginalBtn btn = (OriginalBtn)findViewById(R.id.btnSettings);
		btn.setEnabled(true);
		btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				isTransitionToSettings = true;
				Intent i = new Intent(DialActivityMale.this, SettingsActivity.class);
				startActivity(i);
			}
		});
	}
	/**
	 * 電話ボタンリスナーセット
	 */
	private void setOnClickListenerCall(){
		ImageButton btn = (ImageButton)findViewById(R.id.btnCurrent);
		btn.setEnabled(true);
		// Full opacity, as opposed to the 128 used by setOnClickListenerDisabled.
		btn.setAlpha(255);
		btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if(dialNumbersStr == null){
					inviteStartFailed();
				}else{
					// Audio mode is set up before the INVITE is sent.
					MgiAudioManager mam = new MgiAudioManager(getApplicationContext());
					mam.initializeAudioMode();
					SipService.invite(dialNumbersStr);
				}
			}
		});
	}
	/**
	 * 電話ボタン抑制
	 */
	private void setOnClickListenerDisabled(){
		ImageButton btn = (ImageButton)findViewById(R.id.btnCurrent);
		btn.setEnabled(false);
		btn.setAlpha(128);
		// The disabled state swaps in a no-op listener as well as disabling the button.
		btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				;
			}
		});
	}
	/**
	 * スピーカーボタンリスナーセット
	 */
	private void setOnClickListenerSpeaker(){
		final OriginalBtn btn = (OriginalBtn)findViewById(R.id.btnSpeaker);
		btn.setEnabled(true);
		// Shows the pressed image when rebuilt with the speaker on. The method is called from
		// onCreate and from restoreUserAudioSettings.
		if(isSpeaker) btn.setImageResource(R.drawable.m02_bottondown_speaker);
		btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if(isSpeaker){
					// スピーカーOFF
					btn.setImageResource(R.drawable.m02_botton_speaker);
					SipService.setSpeaker(false, DialActivityMale.this);
					// 永続化
					siManager.setSpeaker(false);
					LogUtil.i(TAG_NAME, "スピーカーOFF");
				}else{
					// スピーカーON
					btn.setImageResource(R.drawable.m02_bottondown_speaker);
					SipService.setSpeaker(true, DialActivityMale.this);
					// 永続化
					siManager.setSpeaker(true);
					LogUtil.i(TAG_NAME, "スピーカーON");
				}
				// The flag flips only after the image, SipService and the stored setting have been
				// updated.
				isSpeaker = isSpeaker ? false : true;
			};
		});
	}
    
    
    // SipViewDelegateの実装用
	/**
	 * 着信画面呼び出し処理
	 * @param fromUsername
	 *  発信SIPアドレス
	 */
	public void showIncomingCallSheet(final String fromUsername){
		LogUtil.i(TAG_NAME, "showIncomingCallSheet:" + fromUsername);
		// Posted to handler, which was created with the activity, so the transition runs on the UI
		// thread.
		handler.post(new Runnable(){
			public void run() {
				Intent i = new Intent(DialActivityMale.this, IncomingCallActivity.class);
				i.putExtra("FROM_USER_NAME", fromUsername);
				DialActivityMale.super.prepareForTransition(i);
			}});
	}

	/**
	 * 通話状態変更処理
	 * @param stateStr
	 *  通話状態
	 */
	public void callStateChanged (String stateStr){
		// 親クラス
		super.callStateChanged(stateStr);
		
		// Parsed before posting, so a non-numeric state throws NumberFormatException in the
		// caller's thread.
		final int state = Integer.valueOf(stateStr);
		handler.post(new Runnable(){
			public void run() {
				switch (state) {
					// 待機中
					case 2:						
						LogUtil.i(TAG_NAME,"now on SipCallState.IDLE");						
						setOnClickListenerCall();
					break;
					
					// 通話中
					case 4:
							MgiAudioManager mam = new MgiAudioManager(getApplicationContext());
							mam.setAudioModeInTalking(true);
							Intent i = new Intent(DialActivityMale.this, TalkingActivity.class);
							DialActivityMale.super.prepareForTransition(i);
					break;

					// Any state other than 2 or 4, for example 3, leaves the call button disabled.
					default:
						setOnClickListenerDisabled();
					break;
				}
			}});
	}
	
    
    
    // 処理
    /**
     * 画面表示時に行う初期化処理
     */
    protected void initializeView(){
    	super.initializeView();
    	
    	// sipToolKitのセットアップを行う。
		SipService.setSoundVanish(false);
		// The speaker is reset to off here. restoreUserAudioSettings applies the saved choice
		// during onResume.
		SipService.setSpeaker(false, DialActivityMale.this);
    	
		// ユーザ情報が更新された場合はSipServiceに情報を設定する.
		if(UserSettingsInfo.isChgSipInfo()==true){
			SipService.startMonitor();
			// sipInfoを更新する.
	    	SipSettingsInfo sipInfo = UserSettingsInfo.getSipInfo(this); 
	    	if(sipInfo != null){
				SipService.setSipInfo(sipInfo);
	    	}   
			// Cleared so later initializeView calls do not resend the same SIP info.
			UserSettingsInfo.setChgSipInfo(false);
		}
		
		// 現在の通話状態を取得し、必要な場合は次画面へ遷移させる
		callStateChanged(SipService.callStateStr());
    }
    
    /**
     * 画面終了時に行う終了処理
     */
    protected void finalizeView(){
    	mToneGenerator.release();
    	super.finalizeView();
    }
    
    
    /**
     * REGISTER用タイマー開始
     */
    private void startRegisterTimer(){
    	isFirstTimer = true;

    	if(registerTimer!=null){
    		registerTimer.cancel();
    	}
    	// A daemon timer whose first run is 30 s after scheduling and then every 30 s. The task
    	// runs on the timer's thread, not the UI thread.
    	registerTimer = new Timer(true);
    	registerTimer.schedule(new TimerTask() {
    		public void run(){
    			privateRegister();
    		}
    	}, 30000L, 30000L);
    }
    /**
     * REGISTERメソッド
     */
    private void privateRegister(){
    	LogUtil.i(TAG_NAME, "privateRegister");
    	// For example, after resuming at t=0 the tick at 30 s only clears the flag, and REGISTER
    	// is sent at 60 s, 90 s and so on.
    	if(isFirstTimer){
    		isFirstTimer = false;
    	}else{
    		SipService.registerServer();
    	}
    }
    /**
     * ボタンのRIDを取得
     */
    private int getBtnRid(int i){
    	// Stays 0 for indexes outside 0–12, which the keypad loop skips.
    	int rid = 0;
    	switch(i){
    	case 0:
    		rid = R.id.btnZero;
    		break;
    	case 1:
    		rid = R.id.btnOne;
			break;
    	case 2:
    		rid = R.id.btnTwo;
			break;
    	case 3:
    		rid = R.id.btnThree;
			break;
    	case 4:
    		rid = R.id.btnFour;
			break;
    	case 5:
    		rid = R.id.btnFive;
			break;
    	case 6:
    		rid = R.id.btnSix;
			break;
    	case 7:
    		rid = R.id.btnSeven;
			break;
    	case 8:
    		rid = R.id.btnEight;
			break;
    	case 9:
    		rid = R.id.btnNine;
			break;
    	case 10:
    		rid = R.id.btnAst;
			break;
    	case 11:
    		rid = R.id.btnSharp;
			break;
    	case 12:
    		rid = R.id.btnDelete;
			break;
    	default:
    		break;
    	}
    	return rid;
    }
    /**
     * 電話番号編集中のボタン押下によりバックスペース動作
     */
    private void deleteNumber(){
    	// On an empty string nothing is removed and the device does not vibrate.
    	if(dialNumbersStr.length()>0){
    		dialNumbersStr = dialNumbersStr.substring(0, dialNumbersStr.length()-1);
    		setTextDialNumber();
    		mVibrator.vibrate(100);
    	}
    }
    /**
     * 電話番号編集用テキストビューに電話番号をセットする
     */
    private void setTextDialNumber(){
		TextView textDialNumbers = (TextView)findViewById(R.id.textDialNumbers);
		// For example, 17 digits show as the first 15 followed by "...", while dialNumbersStr
		// keeps all 17.
		if(dialNumbersStr.length()>15){
			textDialNumbers.setText(dialNumbersStr.substring(0, 15) + "...");
		}else{
			textDialNumbers.setText(dialNumbersStr);
		}
		
		LogUtil.i(TAG_NAME,"dialNumbersStr=" + dialNumbersStr);
    }
    /**
     *  永続化した音量設定を端末に反映する
     */
    private void restoreUserAudioSettings(){
    	// 保持している音量設定を取得
		isSpeaker = siManager.isSpeaker();
		SipService.setSpeaker(isSpeaker, this);
		// スピーカーボタンを設定
		setOnClickListenerSpeaker();
    }
    
    
    /**
     * 継続削除用AsyncTask
     */
    private class ContinuouslyDelete extends AsyncTask<Void, Void, Void>{
    	/**
    	 * Milliseconds between deletions.
    	 */
    	private static final int INTERVAL = 100;
    	private TextView textDialNumbers;
    	public ContinuouslyDelete(TextView textDialNumbers){
    		this.textDialNumbers = textDialNumbers;
    	}
    	@Override
    	protected Void doInBackground(Void... params) {
    		// cancel(true) interrupts the sleep, and the catch ends the loop.
    		while(!isCancelled()){
    			try {
    				Thread.sleep(INTERVAL);
    			} catch (InterruptedException e) {
    				break;
    			}
    			// onProgressUpdate runs deleteNumber on the UI thread. On an empty number this
    			// does nothing, but the loop keeps going until the task is cancelled.
    			publishProgress();
    		}
    		return null;
    	}

    	@Override
    	protected void onProgressUpdate(Void... progress) {
    		deleteNumber();
    	}   
    }
    
}
