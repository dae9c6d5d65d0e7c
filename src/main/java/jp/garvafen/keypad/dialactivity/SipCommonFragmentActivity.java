/*
 * Base activity for fragment screens that talk to the SIP service. On each resume it asks the
 * shared TalkInfoMonitor whether an incoming call is pending and, if so, prepares to accept it.
 * initializeView registers this instance as the SipService delegate and binds the volume keys to
 * the audio player stream. The delegate callbacks log each event, and the failure callbacks also
 * show a short toast. Those toasts are posted through a Handler made when the activity is
 * constructed, so they run on that thread whatever thread the callback arrives on.
 * prepareForTransition replaces this screen with the next one.
 */
package jp.garvafen.keypad.dialactivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.HashMap;

import jp.co.bravino.MediaCtrler.MediaCtrlerConf;
import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.co.bravino.a9softphoneapi.SipServiceDelegate;
import jp.co.bravino.a9softphoneapi.TalkInfoMonitor;
import jp.garvafen.keypad.CommonUtils;
import jp.garvafen.keypad.FragmentActivityCommon;

/**
 * SIP通話関連共通Fragment版Activityクラス
 */
public class SipCommonFragmentActivity extends FragmentActivityCommon implements SipServiceDelegate {
	private static final String TAG_NAME = "SipCommonFragmentActivity";
	
	/**
	 * Created during activity construction, so it is bound to that thread's Looper; every UI
	 * action from a service callback in this class goes through it.
	 */
	private Handler handler = new Handler();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		LogUtil.i(TAG_NAME, "onResume");
		super.onResume();
		
		TalkInfoMonitor monitor = TalkInfoMonitor.sharedMonitor();
        
        // checkIncoming is called with null, and a non-null result is taken to mean a call is
        // waiting. The check runs on every resume, so coming back to the screen checks again.
        if(monitor.checkIncoming(null) != null) {
        	LogUtil.i(TAG_NAME, "checkIncoming true");
        	
        	//受信許可
        	monitor.prepareAccept();
        } else {
        	LogUtil.i(TAG_NAME, "checkIncoming false");
        }
        
	}
	
	@Override
	protected void onDestroy() {
		LogUtil.i(TAG_NAME, "onDestroy");
		super.onDestroy();
	}
	
	/**
	 * Starts the target and then finishes this activity, so it leaves the back stack and pressing
	 * back on the new screen does not return here.
	 */
	protected void prepareForTransition(Intent i) {
    	//画面遷移
    	startActivity(i);
    	finish();
    }
	
	/**
	 * Sets this activity as the SipService delegate and then routes the hardware volume keys to
	 * the audio player stream.
	 */
	protected void initializeView() {
    	//デリゲート指定
		SipService.setDelegate(this);
    	
		//ボリュームバーを設定
		setVolumeBar();
    }
    
    /**
     * Empty hook that subclasses extend to undo what initializeView set up.
     */
    protected void finalizeView() {
    }
	
	
/*----------------------------------------------------------------------------------------------------------
 * デリゲート処理
 *----------------------------------------------------------------------------------------------------------*/
    
    /// 接続失敗
    public void connectionFailed() {
    	LogUtil.i(TAG_NAME, "connectionFailed");
    	
    	// Toasts need a Looper thread, so the toast is posted to handler instead of being shown
    	// directly from the callback's thread.
    	handler.post(new Runnable()  {
		    public void run() {		    	
		    	Toast.makeText(SipCommonFragmentActivity.this, "connectionFailed", Toast.LENGTH_SHORT).show();
		    }
		});
    }
    
    /// 登録成功
    public void registrationDone() {
    	LogUtil.i(TAG_NAME, "registrationDone");
    }
    
    /// 登録失敗
    public void registrationFailed() {
    	LogUtil.i(TAG_NAME, "registrationFailed");
    	
    	handler.post(new Runnable()  {
		    public void run() {		    	
		    	Toast.makeText(SipCommonFragmentActivity.this, "registrationFailed", Toast.LENGTH_SHORT).show();
		    }
		});
    }
    
    /// 登録タイムアウト
    public void registrationTimeout() {
    	LogUtil.i(TAG_NAME, "registrationTimeout");
    	
    	handler.post(new Runnable()  {
		    public void run() {		    	
		    	Toast.makeText(SipCommonFragmentActivity.this, "registrationTimeout", Toast.LENGTH_SHORT).show();
		    }
		});
    }
    
    /// 発信時の通話開始失敗
    public void inviteStartFailed() {
    	LogUtil.i(TAG_NAME, "inviteStartFailed");
    	
    	handler.post(new Runnable()  {
		    public void run() {		    	
		    	Toast.makeText(SipCommonFragmentActivity.this, "inviteStartFailed", Toast.LENGTH_SHORT).show();
		    }
		});
    }
    
    /// 着信通知表示
    public void showIncomingCallSheet(String fromUsername) {
    	// Only the log line has an effect in this class.
    	LogUtil.i(TAG_NAME, "showIncomingCallSheet:" + fromUsername);
    	
    	handler.post(new Runnable()  {
		    public void run() {		    	
		    }
		});
    }
    
    /// 着信通知消去
    public void closeIncomingCallSheet() {
    	LogUtil.i(TAG_NAME, "closeIncomingCallSheet");
    	
    	handler.post(new Runnable()  {
		    public void run() {		    	
		    }
		});
    }
    
    /// ヘッドフォン接続
    public void headphoneConncected() {
    	LogUtil.i(TAG_NAME, "headphoneConncected");
    }
    
    /// ヘッドフォン抜け
    public void headphoneDisconnected() {
    	LogUtil.i(TAG_NAME, "headphoneDisconnected");
    }
    
    /// SIPアプリ切断
	public void didDisconnect() {
	}
	
	/// 通話状態変化
	public void callStateChanged(String stateStr) {
		// The state arrives as a decimal string; a null or non-numeric value throws
		// NumberFormatException here on the caller's thread, before anything is posted. It is
		// final so the posted runnable can read it.
		final int state = Integer.valueOf(stateStr);
		
		handler.post(new Runnable()  {
		    public void run() {		    	
		    	// States 3 and 4 are split from the default case, but neither branch does anything
		    	// in this class.
		    	switch( state ) {
		    		case 4:
					case 3:
						break;
					
					//その他
					default:
						break;
				}
		    }
		});
	}
	
	/// 音声通話確立開始【待ち受け側】
	public void audioCallEstablished() {
	}
    
    /*-----------------------------------------------------------------------------
	  * PHPサーバ通信関連
	  *-----------------------------------------------------------------------------*/
	protected String requestToPHPServerOnThread(String urlString, HashMap<String, String> parameter) {
		// Passes the URL and parameter map to CommonUtils and returns its result string unchanged.
		return CommonUtils.requestToPHPServerOnThread(urlString, parameter);	
	}
	
	private void setVolumeBar() {
	    // While this activity is in front, the hardware volume keys change the stream that
	    // MediaCtrlerConf reports for the audio player.
	    setVolumeControlStream(MediaCtrlerConf.getAudioPlayerStreamType());
	}
}
