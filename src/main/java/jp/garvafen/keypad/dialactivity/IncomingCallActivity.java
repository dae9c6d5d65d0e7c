/*
 * Incoming-call screen that shows the caller from the FROM_USER_NAME extra. Accept calls
 * SipService.accept, and a later state 4 through callStateChanged moves to TalkingActivity.
 * Decline, a connection failure, the close notice, or any state other than 3 or 4 runs closeView,
 * which clears the SipService delegate, sends bye and returns to DialActivityMale. On resume,
 * volume and speaker state are taken from the inherited siManager. onPause finishes the screen, so
 * it never outlives losing the foreground.
 */
package jp.garvafen.keypad.dialactivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.originalview.OriginalBtn;

public class IncomingCallActivity extends SipCommonActivity {
	
	// タグ名
	private static final String TAG_NAME = "IncomingCallActivity";
	
	// メンバ
	private Handler handler = new Handler();
	private boolean isSpeaker = false;
	/**
	 * Cached in onCreate so setAudioSettings can set its image.
	 */
	private ImageButton mButtonSpeaker;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	LogUtil.i(TAG_NAME, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sip_incoming);
        
        // 発信者名をセット
        String fromUsername = getIntent().getStringExtra("FROM_USER_NAME");
    	((TextView)findViewById(R.id.textIncomingUsername)).setText("SIP:" + fromUsername);
    	mButtonSpeaker = ((ImageButton)findViewById(R.id.btnSpeaker));
    	
    	// リスナーセット
    	setOnClickListenerAccept();
    	setOnClickListenerDecline();
    	setOnClickListenerSpeaker();
    	setOnClickListenerShowSettings();
    	
    	// 処理
    	initializeView();
    }
    
    @Override
    protected void onResume(){
    	LogUtil.i(TAG_NAME, "onResume");
    	super.onResume();

		// 音量設定を取得・反映
		setAudioSettings();
		
    }

    @Override
    protected void onPause(){
    	LogUtil.i(TAG_NAME, "onPause");
    	// Ending the screen here also covers leaving it for TalkingActivity or settings.
    	finish();
    	super.onPause();
    } 
    
    @Override
    protected void onDestroy(){
    	LogUtil.i(TAG_NAME, "onDestroy");
    	finalizeView();
    	super.onDestroy();
    }
    
    
    
    
    
    // リスナー
    /**
     * 通話開始ボタンリスナーセット
     */
	private void setOnClickListenerAccept(){
		OriginalBtn btn = (OriginalBtn)findViewById(R.id.btnAccept);
		btn.setEnabled(true);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LogUtil.i(TAG_NAME, "setOnClickListenerAccept-onClick");
				SipService.accept();
			}
		});
	}
	/**
     * 通話拒否ボタンリスナーセット
     */
	private void setOnClickListenerDecline(){
		ImageButton btn = (ImageButton)findViewById(R.id.btnDecline);
		btn.setEnabled(true);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeView();
			}
		});
	}
	/**
     * スピーカボタンリスナーセット
     */
	private void setOnClickListenerSpeaker(){
		final ImageButton btn = (ImageButton)findViewById(R.id.btnSpeaker);
		btn.setEnabled(true);
		// The toggle is not saved here. setAudioSettings reloads the saved value on each resume.
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(isSpeaker){
					// スピーカーOFF
					btn.setImageResource(R.drawable.m03_botton_speaker);
					SipService.setSpeaker(false, IncomingCallActivity.this);
					LogUtil.i(TAG_NAME, "スピーカーOFF");
				}else{
					// スピーカーON
					btn.setImageResource(R.drawable.m03_bottondown_speaker);
					SipService.setSpeaker(true, IncomingCallActivity.this);
					LogUtil.i(TAG_NAME, "スピーカーON");
				}
				isSpeaker = isSpeaker ? false : true;
			};
		});
	}
	/**
	 * セッティングボタンリスナーセット
	 */
	private void setOnClickListenerShowSettings(){
		ImageButton btn = (ImageButton)findViewById(R.id.btnSettings);
		btn.setEnabled(true);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(IncomingCallActivity.this, SettingsActivity.class);
				startActivity(i);
				finish();
			}
		});
	}
    
  
    

    
    // SipViewDelegateの実装用
    /**
	 * SIP接続失敗通知
	 */
	public void connectionFailed(){
		LogUtil.i(TAG_NAME, "connectionFailed");
		super.connectionFailed();
		closeView();
	}

	/**
	 * 着信画面終了通知処理
	 */
	public void closeIncomingCallSheet(){
		LogUtil.i(TAG_NAME, "closeIncomingCallSheet");
		super.closeIncomingCallSheet();
		closeView();
	}
    

	/**
	 * 通話状態変更処理
	 * @param stateStr
	 *   SIP状態
	 */
    public void callStateChanged(String stateStr){
    	super.callStateChanged(stateStr);
    	
    	// A non-numeric state throws here, before anything is posted.
    	final int state = Integer.valueOf(stateStr);
    	handler.post(new Runnable(){
			public void run() {
		    	switch(state){
		    	// 着信中
		    	case 3:
		    		break;
		    	// 通話中
		    	case 4:
					Intent i = new Intent(IncomingCallActivity.this, TalkingActivity.class);
					prepareForTransition(i);
		    		break;
		    	default:
		    		closeView();
		    		break;
		    	}
			}});
    }
    
    
    
    
    // その他処理
    /**
     * ビューを閉じる処理
     */
    private void closeView(){
    	// PJSUAP終了
    	SipService.setDelegate(null);
    	SipService.bye();
    	
    	// 遷移
    	handler.post(new Runnable(){
			public void run() {
		    	Intent i = new Intent(IncomingCallActivity.this, DialActivityMale.class);
		    	prepareForTransition(i);
			}});
    }
    
    /**
     * 音量設定
     */
    private void setAudioSettings(){
    	// 音量設定を最後に保持した状態に
    	siManager.setAudioVolumeLastValue();

    	// スピーカー設定
		isSpeaker = siManager.isSpeaker();
		LogUtil.i(TAG_NAME, "speaker=" + String.valueOf(isSpeaker));
		if(isSpeaker==true){
			mButtonSpeaker.setImageResource(R.drawable.m03_bottondown_speaker);
		}else{
			mButtonSpeaker.setImageResource(R.drawable.m03_botton_speaker);
		}
		// Writes the value just read back to the store unchanged.
		siManager.setSpeaker(isSpeaker);
    }

}
