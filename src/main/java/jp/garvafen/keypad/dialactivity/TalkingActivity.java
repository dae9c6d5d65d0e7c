/*
 * In-call screen for a SIP call. onCreate shows the remote user, forces the speaker off, wires the
 * close, speaker and settings buttons, starts a one-second talk timer and keeps the screen on.
 * Leaving the call always goes through closeView: a button press, a connection failure, a closed
 * incoming sheet, a call state other than 3 or 4, or onCallStateRinging. closeView turns the
 * speaker off, drops the delegate, stops the timer, sends bye and switches to DialActivityMale.
 * The isShowSettings flag lets SettingsActivity open without hanging up, and each resume reloads
 * the speaker and volume choices from siManager.
 */
package jp.garvafen.keypad.dialactivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.garvafen.keypad.R;

/**
 * SIP通話中画面Activityクラス
 */
public class TalkingActivity extends SipCommonActivity {

	private static final String	TAG_NAME	= "TalkingActivity";

	/**
	 * A daemon timer (Timer(true)), so it does not keep the process alive. It is replaced in
	 * startTalkTimeTimer and cancelled in both closeView and finalizeView.
	 */
	private Timer timer;
	private Handler handler = new Handler();
	/**
	 * Elapsed seconds. The timer thread writes it in updateTime, and it starts from the value
	 * given to startTalkTimeTimer.
	 */
	protected int talkSeconds;
	
	/**
	 * Tracks the speaker button's image and the speaker state, and is reloaded from siManager in
	 * restoreUserAudioSettings.
	 */
	private boolean isSpeaker = false;		//スピーカーボタン押下状態
	/**
	 * Stays true from the settings button tap until the next onResume; while it is true, onDestroy
	 * does not hang up.
	 */
	private boolean isShowSettings = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.i(TAG_NAME, "onCreate");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_sip_talking);
		
		//通話中相手情報
		TextView textTalkingUsername = (TextView)findViewById(R.id.textTalkingUsername);
		textTalkingUsername.setText("SIP:" + SipService.talkingUsername());
		
		//スピーカーOFF
		SipService.setSpeaker(false, this);
		
		//閉じるボタン押下時に呼ばれる処理を設定
		setOnClickListenerTopMenu();
		
		//スピーカーボタン押下時に呼ばれる処理を設定
		setOnClickListenerSpeaker();
		
		//設定ボタン押下時に呼ばれる処理を設定
		setOnClickListenerShowSettings();
		
		//通話経過時間計測タイマーセット
		startTalkTimeTimer(0);
		
		//画面設定
		initializeView();
	}
	
	@Override
	protected void onResume() {
		LogUtil.i(TAG_NAME, "onResume");
		
		// Audio settings are applied twice, now and again 1500 ms later through handler. The
		// delayed run is posted without any check on the activity state.
		restoreUserAudioSettings();
		
		//少し遅らせて音声設定を再度復元
		handler.postDelayed(new Runnable()
	    {
	        public void run() {
	        	restoreUserAudioSettings();
	        }
	    }, 1500);
		
		// Runs only when returning from SettingsActivity. It registers again as delegate, restarts
		// the monitor and feeds the current state through callStateChanged, so a state other than
		// 3 or 4 reached in the meantime closes this screen at once.
		if( isShowSettings ) {
			SipService.setDelegate(this);
			SipService.startMonitor();
			callStateChanged(SipService.callStateStr());
		}
		
		// Cleared before super.onResume, so from now on onDestroy hangs up again.
		isShowSettings = false;
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		LogUtil.i(TAG_NAME, "onPause");
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		LogUtil.i(TAG_NAME, "onDestroy");
		
		// If the activity is destroyed while SettingsActivity is showing, the SIP call is left up.
		if( isShowSettings == false )
			SipService.bye();
		
		//画面設定解除
		finalizeView();
		
		super.onDestroy();
	}
	
	/**
	 * 閉じるボタン押下時に呼ばれる処理を設定【通話を終了】
	 */
	private void setOnClickListenerTopMenu() {
		ImageButton btn = (ImageButton)findViewById(R.id.btnTopMenu);		//パッド側閉じるボタン
		btn.setEnabled(true);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//画面を閉じる
				closeView();
			}
		});
	}
	
	/**
	 * スピーカーボタン押下時に呼ばれる処理を設定
	 */
	private void setOnClickListenerSpeaker() {
		ImageButton btn = (ImageButton)findViewById(R.id.btnSpeaker);
		btn.setEnabled(true);
		
		// restoreUserAudioSettings calls this method again. It sets the pressed image only when
		// isSpeaker is true, so when it is false the button keeps whatever image it had.
		if( isSpeaker )
			btn.setImageResource(R.drawable.m04_bottondown_speaker);
		
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//押下ボタンの画像を変化させる
				if( isSpeaker ) {
					btn.setImageResource(R.drawable.m04_botton_speaker);
					
					SipService.setSpeaker(false, TalkingActivity.this);
					// siManager stores the choice so restoreUserAudioSettings can apply it again
					// on the next resume.
					siManager.setSpeaker(false);
					LogUtil.i(TAG_NAME, "スピーカOFF");
				} else {
					btn.setImageResource(R.drawable.m04_bottondown_speaker);
					
					SipService.setSpeaker(true, TalkingActivity.this);
					siManager.setSpeaker(true);
					LogUtil.i(TAG_NAME, "スピーカON");
				}
				
				// The flag flips after acting, so the branch above saw the old state: false turns
				// the speaker on and ends with true.
				isSpeaker = !isSpeaker;
			}
		});
	}
	
	/**
	 * 設定ボタン押下時に呼ばれる処理を設定
	 */
	private void setOnClickListenerShowSettings() {
		ImageButton btn = (ImageButton)findViewById(R.id.btnSettings);
		btn.setEnabled(true);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//設定画面表示中は通話を切断しない
				isShowSettings = true;
				
				// SettingsActivity opens on top and this activity stays in the stack;
				// isShowSettings is set first so onDestroy and onResume can tell this case apart.
				Intent i = new Intent(TalkingActivity.this, SettingsActivity.class);
				startActivity(i);
			}
		});
	}
	
	
	/*-----------------------------------------------------------------------------
	 * デリゲート処理
	 *-----------------------------------------------------------------------------*/
	
	/// 接続失敗
    public void connectionFailed() {
    	LogUtil.i(TAG_NAME, "connectionFailed");
    	
    	// A connection failure ends the call and returns to the keypad.
    	closeView();
    }
    
    /// 登録失敗
    public void registrationFailed() {
    	// Registration problems and an invite start failure are only logged, and the call screen
    	// stays open.
    	LogUtil.i(TAG_NAME, "registrationFailed");
    	
    }
    
    /// 登録タイムアウト
    public void registrationTimeout() {
    	LogUtil.i(TAG_NAME, "registrationTimeout");
    	
    }
    
    /// 発信時の通話開始失敗
    public void inviteStartFailed() {
    	LogUtil.i(TAG_NAME, "inviteStartFailed");
    	
    }
    
    /// 着信通知表示
    public void showIncomingCallSheet(String fromUsername) {
    	LogUtil.i(TAG_NAME, "showIncomingCallSheet:" + fromUsername);
    	
    }
    
    /// 着信通知消去
    public void closeIncomingCallSheet() {
    	// Closing the incoming-call sheet also ends this call and leaves the screen.
    	LogUtil.i(TAG_NAME, "closeIncomingCallSheet");
    	
    	//閉じる
    	closeView();
    }
    
    /// 通話状態変化
	public void callStateChanged(String stateStr) {
		LogUtil.i(TAG_NAME, "callStateChanged:" + stateStr);
		
		// Unlike the posted handling elsewhere, this runs directly on the caller's thread, and
		// onResume also calls it with SipService.callStateStr(). A non-numeric string throws
		// NumberFormatException.
		final int state = Integer.valueOf(stateStr);
		
		switch( state ) {
			// For example, "3" or "4" keeps the screen open, while "0" or "5" goes to closeView.
			case 4:
			case 3:
				break;
			
			//その他
			default:
				//画面を閉じる
				closeView();
				break;
		}
	}
	
    /// 無線着信
	public void onCallStateRinging() {
		LogUtil.i(TAG_NAME, "onCallStateRinging");
		
		// A ringing callback hangs up the SIP call and returns to the keypad.
		closeView();
	}
	
	/// 無線発信
	public void onCallStateOffHook() {
		LogUtil.i(TAG_NAME, "onCallStateOffHook");
	}
	
	/// 無線切れ
	public void onCallStateIdle() {
		LogUtil.i(TAG_NAME, "onCallStateIdle");
	}
	
	
	/*-----------------------------------------------------------------------------
	 * 画面設定
	 *-----------------------------------------------------------------------------*/
	
	/**
     * 画面設定
     */
	@Override
	protected void initializeView() {
		super.initializeView();
		
		//センサー設定
		setSensorProximity();
		
		//画面が消えないようにする
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
     * 画面設定を元に戻す
     */
    @Override
    protected void finalizeView() {
    	super.finalizeView();
    	
    	//タイマー消去
    	if(this.timer != null) {
    		// finalizeView runs from onDestroy; cancelling a Timer that closeView already
    		// cancelled has no effect.
    		this.timer.cancel();
    	}
    	
    	//画面が消えないようにしていたのを解除
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
	
	/*-----------------------------------------------------------------------------
	 * 処理
	 *-----------------------------------------------------------------------------*/
	private void closeView() {
		// The delegate is cleared before bye, so this screen is no longer the registered delegate
		// when the hang-up is sent.
		SipService.setSpeaker(false, this);
		
		// デリゲート解除
		SipService.setDelegate(null);
		
		//タイマー消去
		if(this.timer != null) {
    		this.timer.cancel();
    	}
		
		// 通話切断
		SipService.bye();
		
		// キーパッドの画面を表示させる
		handler.post(new Runnable()  {
		    // The screen switch is posted to handler, so startActivity and finish run on its
		    // thread even when closeView is reached from a SIP callback.
		    public void run() {
		    	Intent i = new Intent(TalkingActivity.this, DialActivityMale.class);
		    	TalkingActivity.super.prepareForTransition(i);
		    }
		});
	}
	
	//--------------------------------------------------------------------------------------------------------
	// タイマー処理
	//--------------------------------------------------------------------------------------------------------
    
    /**
     * 通話経過時間計測タイマーセット
     * @param stime
     */
    private void startTalkTimeTimer(int stime) {
    	// Any earlier timer is cancelled first so two timers never tick the counter at once.
    	if(this.timer != null) {
    		this.timer.cancel();
    	}
    	
    	this.timer = new Timer(true);
    	this.talkSeconds = stime;
    	// The first tick comes after 1000 ms and then one every 1000 ms. Each tick shows the
    	// current count and then adds one, so with stime 0 the label reads 00:00 at 1 s and 00:01
    	// at 2 s.
    	this.timer.schedule(new TimerTask() {
    		public void run() {
    			updateTime();
    		}
    	}, 1000, 1000);
    }
    
    /**
     * 通話時間を更新
     */
    private void updateTime() {
    	// Runs on the Timer thread, so the TextView is changed through handler.post instead of
    	// directly.
    	LogUtil.i(TAG_NAME, "updateTime:" + this.talkSeconds);
    	
    	// Only minutes and seconds are shown, so the display wraps each hour. Example: talkSeconds
    	// 3725 gives 3725/60%60 = 2 and 3725%3600%60 = 5, so "02:05".
    	int hours   = this.talkSeconds /  3600;
    	int minutes = this.talkSeconds /   60 % 60;
    	int seconds = this.talkSeconds % 3600 % 60;
    	
    	//表示時間を設定
    	final String talkTime = String.format("%02d:%02d", minutes, seconds);
    	
    	//通話時間計測Viewを更新
    	handler.post(new Runnable()  {
		    public void run() {
		    	setTextTalkTime(talkTime);
		    }
    	});
    	
    	//経過時間をインクリメント
    	this.talkSeconds++;
    }
    
    /**
     * 通話時間表示Textを変更
     * @param time
     */
    private void setTextTalkTime(String time) {
    	// The view is looked up again on every tick instead of being cached.
    	TextView textTalkTime = (TextView)findViewById(R.id.textTalkTime);
    	textTalkTime.setText(time);
    }
    
    //--------------------------------------------------------------------------------------------------------
 	// ユーザー音声設定復元処理
 	//--------------------------------------------------------------------------------------------------------
    private void restoreUserAudioSettings() {
    	//スピーカー状態を復元
		isSpeaker = siManager.isSpeaker();
		// The stored speaker state goes to SipService first. Then setOnClickListenerSpeaker
		// refreshes the button image and attaches a new click listener.
		SipService.setSpeaker(isSpeaker, this);
		
		//スピーカーボタンの状態を復元
		setOnClickListenerSpeaker();
		
		//音量を復元
		int audioVolume = siManager.getAudioVolume();
		// Applies the stored volume again through siManager.
		siManager.chgVolume(audioVolume);
    }
}
