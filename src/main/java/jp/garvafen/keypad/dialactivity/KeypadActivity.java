/*
 * Runs an in-call keypad screen. On creation it picks a layout from launch flags or stored
 * settings and builds SIP and media parameters on a worker thread. It then starts the WebRTC media
 * and SIP message handlers on the main thread, and their delegate callbacks below drive the offer
 * and answer exchange. Each keypad press shows the digit, plays a DTMF tone and sends the digit
 * with the settings extension to an HTTP endpoint, while a single-thread scheduler pings another
 * endpoint every two seconds from each resume. Ending a talk goes through endTalkWithEndCode,
 * which is guarded by didEndTalk, disconnects media once and posts closeView to finish the
 * activity; onDestroy then closes the handlers, stops the timer and releases the SIP account.
 */
package jp.garvafen.keypad.dialactivity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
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

import jp.co.bravino.MediaCtrler.MediaCtrlerConf;
import jp.co.bravino.Util.LogUtil;
import jp.garvafen.keypad.ActivityCommon;
import jp.garvafen.keypad.AppConst;
import jp.garvafen.keypad.AppConst.IntentKey;
import jp.garvafen.keypad.AppConst.UserGenderFlag;
import jp.garvafen.keypad.CommonUtils;
import jp.garvafen.keypad.Prefs;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.SettingsInfoManager;
import jp.garvafen.keypad.TopActivity;
import jp.garvafen.keypad.corneractivity.RejectDialogFragment;
import jp.garvafen.keypad.originalview.OriginalBtn;

import org.bradarex.apprtc.AppRTCAudioManager;
import org.bradarex.apprtc.LooperExecutor;
import org.bradarex.apprtc.SipMessageHandler;
import org.bradarex.apprtc.SipMessageHandler.WebRTCSipMessageParameter;
import org.bradarex.apprtc.WebRTCConfig;
import org.bradarex.apprtc.WebRTCConfig.ESWebRTCEndCode;
import org.bradarex.apprtc.WebRTCMediaHandler;
import org.bradarex.apprtc.WebRTCMediaHandler.WebRTCMediaParameter;
import org.bradarex.apprtc.WebRTCMessageHandler;
import org.json.JSONObject;

/**
 * Implements the reject dialog's OK and cancel callbacks and both WebRTC delegate interfaces;
 * webrtc_onCreate passes this activity into the media and message handler constructors.
 */
public class KeypadActivity extends ActivityCommon
implements RejectDialogFragment.OnMenuEvents,
WebRTCMessageHandler.WebRTCMessageHandlerDelegate,
WebRTCMediaHandler.WebRTCMediaHandlerDelegate {

	private static final String TAG_NAME = "KeypadActivity";
	
	/// websocketでclose受信時に発話終了するか.
	private static final boolean disconnectOnSipScoketClosed = false;
	
	/**
	 * Static, so it is shared by every instance: set true in onCreate and false in onDestroy, and
	 * when instances overlap the last call wins.
	 */
	public static boolean isTalking = false;
	
	/**
	 * Mirrors the speaker setting in siManager. setSettingsView, restoreUserAudioSettings and
	 * webrtc_onCreate load it, and the speaker button flips it after updating the setting and
	 * audio routing.
	 */
	private boolean isSpeaker = false;
	/**
	 * Filled by parseLaunchFlags from the intent; closeView reads it to decide whether to reopen
	 * TopActivity before finishing.
	 */
	private boolean isLaunchFromWeb = false;
	private OriginalBtn mButtonSpeaker;
	public static int cnt = 0;
	
	// pingを送信するScropeTimer
	private ScheduledExecutorService mSendPingScheduledService;
	/**
	 * Handle of the repeating ping task; startScheduledTimer cancels it before rescheduling, so
	 * repeated resumes never run two ping loops at once.
	 */
	private ScheduledFuture<?> mSendPingScheduledFuture;
	
	// rejectdialog
	private RejectDialogFragment mRejectDialogFragment;
	/**
	 * Last toast shown by logAndToast, kept so the next message replaces it and webrtc_onDestory
	 * can cancel it.
	 */
	private Toast logToast;
	

	/**
	 * Plain launch with no extras, so parseLaunchFlags takes gender from the stored settings.
	 */
	public static Intent createIntent(Context context) {
		return new Intent(context, KeypadActivity.class);
	}

	/**
	 * Extras are added only for a true web flag or a matching gender; Male adds no extra because
	 * parseLaunchFlags defaults web launches to Male. The gender extras are read only when the web
	 * flag is present.
	 */
	public static Intent createIntent(Context context, boolean fromWebFlag, UserGenderFlag genderFlag) {
		Intent intent = new Intent(context, KeypadActivity.class);
		if (fromWebFlag) {
			intent.putExtra(IntentKey.LAUNCH_FROM_WEB_FLAG.name(), true);
		}
    	if (genderFlag == AppConst.UserGenderFlag.Female) {
    		intent.putExtra(IntentKey.LAUNCH_ON_FEMALE_MODE_FLAG.name(), true);
    	}
    	if (genderFlag == AppConst.UserGenderFlag.Cust) {
    		intent.putExtra(IntentKey.LAUNCH_ON_CUST_MODE_FLAG.name(), true);
    	}
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.i("KeypadActivity", "onCreate");
		
		super.onCreate(savedInstanceState);
		
		isTalking = true;
		
		// Must run before setContentView: it sets genderFlag, which selects the layout, and
		// isMale, which the speaker button images use.
		parseLaunchFlags();

        // Any genderFlag other than Male or Female, including null, reaches the Cust layout.
        if (genderFlag == AppConst.UserGenderFlag.Male) {
			setContentView(R.layout.activity_keypad_male);
        } else if (genderFlag == AppConst.UserGenderFlag.Female) {
        	setContentView(R.layout.activity_keypad_female);
        	
		} else {
			// Cust
        	setContentView(R.layout.activity_keypad_cust);
		}
		
////////////////////////////////////////// Button
		// for view
		mButtonSpeaker  	= (OriginalBtn) findViewById(R.id.btnSpeaker);
		// setSettingsView dereferences mButtonSettings and mButtonSpeaker without null checks, so
		// every layout must contain these ids.
		mButtonSettings  	= (OriginalBtn) findViewById(R.id.btnSettings);
		mTextViewPushedDigits = (TextView) findViewById(R.id.textViewPushedDigits);
////////////////////////////////////////

		// for vibrator
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// The tone generator writes to the DTMF stream at full volume; finalizeView releases it.
		mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);

		// create timer
		createtScheduledTimer();

		// create listener
		setOnClickListenerEditDialNumbers(); // 0-9 *,#
		setOnClickListenerShowSettings();
		setOnClickListenerEnd();
		setOnClickListenerSpeaker();
		
        // Runs after all listeners are installed; it starts the worker thread that builds the
        // WebRTC parameters.
        initializeView();
	}

	@Override
	protected void onResume() {
		// setSettingsView runs before super.onResume and loads siManager first if it is still
		// null.
		LogUtil.i("KeypadActivity","onResume");
		// update settings
		setSettingsView();
		// update from settings
		super.onResume();
		
		// This Handler uses the main looper, so restoreUserAudioSettings runs on the UI thread
		// 1500 ms after every resume, even if the activity has paused in between.
		Handler h = new Handler();
		h.postDelayed (new Runnable() {
			public void run() {
				restoreUserAudioSettings();
			}
		}, 1500);
		// start ping
		startScheduledTimer();
		
		boolean closed = false;
		// check closed
        closed = Prefs.getDidCloseRejectDialog();
        // Once the user has closed the reject dialog, the persisted flag skips this check on every
        // later resume, including in new instances.
        LogUtil.d(TAG_NAME, "didCloseRejectDialog:" + closed);

        /// 既に閉じている場合にはチェックしない
        if (!closed) {

			// show reject dialog
			// check net connection
			if (!CommonUtils.isNetConnected(this)) {
				// Without a connection only a toast is shown; no dialog appears, and the check
				// runs again on the next resume.
				Toast.makeText(this, "\u30a4\u30f3\u30bf\u30fc\u30cd\u30c3\u30c8\u3078\u306e\u63a5\u7d9a\u304c\u78ba\u8a8d\u3067\u304d\u307e\u305b\u3093\u3002", Toast.LENGTH_LONG).show();
				
			} else {
				// request
				String jsonStr = CommonUtils.requestRejectFlg();
				
				// to dict
				HashMap<String, String> map = CommonUtils.toResultMapFromJsonString(jsonStr);
				
				///////////////////////////////////////////////////////
				// create value
				
				// check result
				// [{"result":"1",...}]
				boolean reject = false;
				// The talk is rejected unless both result and rej_flg equal "0", and a missing key
				// also counts as rejected. For example, result "0" with rej_flg "1" sets reject to
				// true, and an empty map sets it to true as well.
				String tmp = map.get("result");
				if (tmp == null || !tmp.equals("0")) {
					reject = true;
				}
				
				// check rej_flg
				// [{"rej_flg":"1",...}]
				tmp = map.get("rej_flg");
				if (tmp == null || !tmp.equals("0")) {
					reject = true;
				}
				
				// msg
				String msg = map.get("comment");
				// A missing or empty comment becomes a single space before it reaches the dialog.
				if (msg == null || msg.length() == 0) {
					msg = " ";
				}
				// url
				String url = map.get("url");
				// A missing or empty url falls back to a store address; rejectDialog_onClickOK
				// opens whichever url is passed here.
				if (url == null || url.length() == 0) {
					url = "https://play.google.com/store/apps/";
				}
				
				///////////////////////////////////////////////////////
				// show reject dialog
				if (reject) {
					// showRejectDialog keeps the fragment in mRejectDialogFragment so onPause can
					// dismiss it.
					showRejectDialog(msg, url);
				}
			}
        }
	}

	@Override
	protected void onPause() {
		LogUtil.i("KeypadActivity","onPause");
		// remove dialog
		if (mRejectDialogFragment != null) {
			LogUtil.i("KeypadActivity","mRejectDialogFragment dissmiss");
			// The dialog is dismissed on every pause, and because onResume repeats the reject
			// check, it comes back on resume unless the user has closed it.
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
		LogUtil.i("KeypadActivity","onDestroy");
		
        // Cleared before teardown. webrtc_onDestory closes the handlers and calls
        // endTalkWithEndCode, which only logs if the talk has already ended.
        isTalking = false;
      
		// WebRTC終了
		webrtc_onDestory();
		
		// shutdown 
		shutdownScheduledTimer();
		
		// close
		finalizeView();
		
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		LogUtil.i("KeypadActivity","onRestart");
		super.onRestart();
	}

	/**
	 * Only onCreate creates the executor. After shutdownScheduledTimer it cannot be reused, and
	 * startScheduledTimer just logs.
	 */
	private void createtScheduledTimer() {
	    // init timer
	    mSendPingScheduledService = Executors.newSingleThreadScheduledExecutor();
	}
	
	/**
	 * cancel(true) may interrupt a ping that is running; shutdown then accepts no new tasks.
	 */
	private void shutdownScheduledTimer() {
		// cancel
		if (mSendPingScheduledFuture != null && !mSendPingScheduledFuture.isCancelled()) {
	        mSendPingScheduledFuture.cancel(true);
		}
		// shutdown
		if (mSendPingScheduledService != null && !mSendPingScheduledService.isShutdown()) {
			mSendPingScheduledService.shutdown();
		}
	}
	
	/**
	 * Called on each resume. It cancels any earlier ping future, then runs sendPing at once and
	 * again two seconds after each run finishes. sendPing only hands work to an AsyncTask, so each
	 * run returns quickly and pings go out about every two seconds.
	 */
	private void startScheduledTimer() {
	    // timer
	    if (mSendPingScheduledService != null && !mSendPingScheduledService.isShutdown()) {
	    	
	    	// cancel
			if (mSendPingScheduledFuture != null && !mSendPingScheduledFuture.isCancelled()) {
		        mSendPingScheduledFuture.cancel(true);
			}
	        // ping
	        mSendPingScheduledFuture = mSendPingScheduledService.scheduleWithFixedDelay(new Runnable() {
	            @Override
	            public void run() {
	            	sendPing();
	            }

	        }, 0, 2, TimeUnit.SECONDS);
	
		} else {
			LogUtil.i("KeypadActivity","invalid mSendPingScheduledService");
		}
	}

	/**
	 * Cancels only the future and leaves the executor open, so a later startScheduledTimer can
	 * schedule again.
	 */
	private void pauseScheduledTimer() {
		if (mSendPingScheduledFuture != null && !mSendPingScheduledFuture.isCancelled()) {
	        mSendPingScheduledFuture.cancel(true);
		}
	}

/////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void setOnClickListenerEditDialNumbers() {
		// Indices 0 to 9 are digits, 10 is * and 11 is #, the same mapping getBtnRid uses.
		for (int i=0; i<=11; i++) {
			int rid = getBtnRid(i); 
			// getBtnRid returns 0 for an index without a button, and such indices are skipped.
			if (rid != 0) {
				final OriginalBtn btn = (OriginalBtn) findViewById(rid);
				
				// Copied to a final local so each anonymous listener captures its own index.
				final int number = i;
				btn.setEnabled(true);
				btn.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	// Display text: 10 shows *, 11 shows #, and every other index shows its
	                	// digit.
	                	String digits = String.valueOf(number);
	                	if(number == 10){
	                		digits = "*";
	                	}else if(number == 11){
	                		digits = "#";
	                	}
	                	updatePushedDigits(mTextViewPushedDigits,digits);

   						// ///////////////////////////////////
	                	// play dtmf
						mToneGenerator.startTone(CommonUtils.getToneDtmf(number), 100);
						
						// send digits
						String digitStr = "";
						// The same mapping builds the text sent to the server; sendNumbers later
						// turns * into k and # into s.
						if (number < 10) {
							digitStr = String.valueOf(number);
							
						} else if (number == 10) {
							digitStr = "*";
							
						} else {
							digitStr = "#";
						}
						
						// log
						LogUtil.i("KeypadActivity",digitStr);
						
						// send digit
						sendNumbers(digitStr, btn, true);
	                }
	            });
			}
		}
	}

	private void setOnClickListenerShowSettings() {
		// The settings button stays enabled but only shows a short toast.
		final OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnSettings);
		btn.setEnabled(true);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Toast.makeText(KeypadActivity.this, "このアプリでは使用できません", Toast.LENGTH_SHORT).show();
            }
        });
	}
	
	private void setOnClickListenerEnd() {
		// The end button takes the same normal-end path as a remote stop code.
		final OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnEnd);
		btn.setEnabled(true);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // endtalk
				endTalkWithEndCode(WebRTCConfig.ESWebRTCEndCode.ESWebRTCEndForNormal);
            }
        });
	}
	
	private void setOnClickListenerDisabled() {
		// Disables the end button and replaces its listener with one that does nothing.
		final OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnEnd);
		btn.setEnabled(false);
		btn.setAlpha(128);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
	}
	
	private void setOnClickListenerSpeaker() {
		// The image depends on isCust() and isMale(). The stored setting, the speakerphone routing
		// and isSpeaker all change on the same tap, so they stay in step.
		final OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnSpeaker);
		btn.setEnabled(true);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// isSpeaker holds the state before the tap: true means the speaker is on and this
            	// tap turns it off.
            	if (isSpeaker) {
            		btn.setImageResource(isCust() ? R.drawable.c02_botton_speaker_fill : isMale() ? R.drawable.m02_botton_speaker : R.drawable.f02_botton_speaker_f);
            		
                    // setting
                    siManager.setSpeaker(false);
            		LogUtil.i("KeypadActivity","スピーカOFF");
            		
    				// speaker off
    				audioManager.setSpeakerphoneOn(false);
                    
            	} else {
            		btn.setImageResource(isCust() ? R.drawable.c02_bottondown_speaker : isMale() ? R.drawable.m02_bottondown_speaker : R.drawable.f02_bottondown_speaker_f);
            		
                    // setting
                    siManager.setSpeaker(true);
            		LogUtil.i("KeypadActivity","スピーカON");
            		
    				// speaker on
    				audioManager.setSpeakerphoneOn(true);
            	}
            	// reverse
            	isSpeaker = !isSpeaker;
            }
        });
	}

	protected void initializeView() {
        // Hardware volume keys control the stream type that MediaCtrlerConf reports.
        setVolumeControlStream(MediaCtrlerConf.getAudioPlayerStreamType());

        //センサーを有効
    	this.setSensorProximity();

    	// スタンバイ状態無効
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The digit display starts empty, so updatePushedDigits builds up from zero length.
        if (mTextViewPushedDigits != null) {
        	mTextViewPushedDigits.setText("");
        }
        
		////////////////////////////////// for webrtc
		// make parameter ////////////////////////////////
		new Thread(new Runnable() {
			public void run() {

				// do/while(false) runs once and lets break skip the WebRTC start when
				// makeParameter fails.
				do {//run only one
					// makeParameter runs on this worker thread. On failure endTalkWithEndCode is
					// called from here as well, and closeView posts the finish to the main
					// handler.
					if (!makeParameter()) {
						
						// failure
						endTalkWithEndCode(WebRTCConfig.ESWebRTCEndCode.ESWebRTCInitFailure);
						break;
					}

					LogUtil.i(TAG_NAME, messageParameter.localName + "を割り当てました。");
					
					//webRTC開始する
				    handler.post(new Runnable() {
				        @Override
				        public void run() {
							// Posted to the main handler, so the media handler, message handler
							// and audio manager are created on the UI thread.
							webrtc_onCreate();
				        }
				    });
					//////////////////////////////////////////////////

				} while(false);
			}
		}).start();

        
	}

	/**
	 * finalizeView
	 */
	protected void finalizeView() {
		
		LogUtil.i("KeypadActivity", "finalizeView");

        //センサーを無効
    	this.unsetSensorProximity();

    	// スタンバイ状態有効(解除)
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Released here, so mToneGenerator must not be used after finalizeView.
        mToneGenerator.release();

        // release
		new Thread(new Runnable() {
			public void run() {

				do {//run only one
					// Nothing is released if makeParameter never built a message parameter or it
					// has no local name.
					if (messageParameter == null) {
						break;
						
					} else if (messageParameter.localName == null) {
						break;
					}
					
					// 割り当て解除
					String sipUsername = messageParameter.localName;
	                // The release runs on a new thread while onDestroy continues, and its outcome
	                // is only logged.
	                SipAccount sip = new SipAccount();
	                if (sip.releaseProgSipInfo(sipUsername, KeypadActivity.this)) {
	    				LogUtil.i(TAG_NAME, sipUsername + "を解放しました。");
	    				
	                } else {
	    				LogUtil.i(TAG_NAME, sipUsername + "を解放できませんでした。");
	                }

				} while(false);
			}
		}).start();
		
        // delete exten
        if (siManager != null) {
        	// Clears the stored extension that sendNumbers and sendPing read from siManager.
        	siManager.setExten("");
        }
	}

	// 0-11:* #までの数
	private int getBtnRid(int number) {
		// Returns 0 for any index outside 0 to 11.
		int ret = 0;
		
		switch (number) {
		case 0:
			ret = R.id.btnZero; break;
		case 1:
			ret = R.id.btnOne; break;
		case 2:
			ret = R.id.btnTwo; break;
		case 3:
			ret = R.id.btnThree; break;
		case 4:
			ret = R.id.btnFour; break;
		case 5:
			ret = R.id.btnFive; break;
		case 6:
			ret = R.id.btnSix; break;
		case 7:
			ret = R.id.btnSeven; break;
		case 8:
			ret = R.id.btnEight; break;
		case 9:
			ret = R.id.btnNine; break;
		case 10:
			ret = R.id.btnAst; break;
		case 11:
			ret = R.id.btnSharp; break;
		}
		
		return ret;
	}
	
	/**
	 * sendNumbers
	 * @param str
	 * @param btn
	 * @param afterEnabled
	 */
	protected final void sendNumbers(final String str, final OriginalBtn btn, final boolean afterEnabled) {
		LogUtil.i("KeypadActivity","sendNumbers:" + str);
		
		// The button stays disabled until the background request and its wait are done, which
		// spaces out repeated presses of the same key.
		if (btn != null) {
			// disable button
			btn.setEnabled(false);
			btn.setAlpha(0.25f);
		}
		
		// get last number
		String exten = "";
        // The extension is read on the calling thread before the task starts; if siManager is
        // null, an empty extension is sent.
        if (siManager != null) {
        	exten = siManager.getExten();
        	LogUtil.i("KeypadActivity","requestDtmf exten(siManager)=" + exten);
        }

    	// excecute
    	final String _exten = exten;
		AsyncTask<Object, Integer, Integer> task = new AsyncTask<Object, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Object... params) {
				int interval = 0;
				
				String dtmf = "";
				// Each character maps one to one: # becomes s, * becomes k and digits stay the
				// same. For example, "1#" gives dtmf "1s" and interval 200.
				for (int i = 0; i<str.length(); i++) {
					char num = str.charAt(i);
					
					String key = String.valueOf(num);
					if (key.equals("#")) {
						dtmf += "s";
						
					} else if (key.equals("*")) {
						dtmf += "k";
						
					} else {
						dtmf += key;
					}
					
					// The wait grows by 100 ms per character, the same length the digit listeners
					// use for the tone.
					interval += 100;
				}
				
				// send dtmf request
				String result = requestDtmf(dtmf, _exten);
				LogUtil.i("KeypadActivity","requestDtmf=" + dtmf + "& exten=" + _exten + " --> result=" + result);
				
				// wait
				try {
					// The sleep comes after the request, so the button re-enables no sooner than
					// interval ms after the response.
					Thread.sleep(interval);
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				return 0;
			}
            @Override
            protected void onPostExecute(Integer result) {
            	// The button is re-enabled only when afterEnabled is true; the digit listeners
            	// always pass true.
            	if (afterEnabled && btn != null) {
            		// activate button
            		btn.setEnabled(true);
            		btn.setAlpha(1.0f);
            	}
            }
        };
        // onPostExecute runs on the UI thread, where changing the button is allowed.
        task.execute(this);
	}
	
	/**
	 * requestDtmf
	 * request to php server
	 * parameter: dtmf, exten
	 * 
	 * @param dtmf
	 * @param exten
	 * @return
	 */
	private String requestDtmf(String dtmf, String exten) {
		// Returns the whole response body, or an empty string when either argument is null or the
		// request fails.
		String ret = "";

		if (dtmf == null || exten == null) {
			LogUtil.i("KeypadActivity","requestDtmf parameter is null");
			
		} else {
			try {
				// Host
				String endpoint = "http://sip.callcenter.example/sipapi/sip_dtmf.php";

				// parameter
				StringBuilder builder = new StringBuilder();
				builder.append("dtmf=");
				// Both values are URL-encoded as UTF-8 into a GET query string.
				builder.append(URLEncoder.encode(dtmf, "UTF-8"));
				builder.append("&");
				builder.append("exten=");
				builder.append(URLEncoder.encode(exten, "UTF-8"));
				
				// request
				String _uri = endpoint + "?" + builder.toString();
				LogUtil.i("KeypadActivity","requestDtmf: uri=" + _uri);
				URL url = new URL(_uri);
				URLConnection uc = url.openConnection();
				InputStream is = uc.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String line = "";
				// Lines are joined without separators, so a multi-line body comes back as one
				// string.
				while ((line = reader.readLine()) != null) {
					ret += line;
				}
				reader.close();
				
				// response
				LogUtil.i("KeypadActivity","requestToPHPServer-result:" + ret);
				
			} catch (MalformedURLException ex) {
				LogUtil.i("KeypadActivity","requestDtmf MalformedURLException");
				ret = "";
				
			} catch (IOException ex) {
				LogUtil.i("KeypadActivity","requestDtmf cannnot connect");
				ret = "";
			}
		}
		
		return ret;
	}
	
	/**
	 * sendPing
	 */
	protected final void sendPing() {

		// exten
		String exten = "";
        // Called from the scheduler thread every two seconds; it only reads the extension and
        // hands the request to an AsyncTask.
        if (siManager != null) {
        	exten = siManager.getExten();
        	LogUtil.i("KeypadActivity","requestPing exten(siManager)=" + exten);
        }

    	// excecute
    	final String _exten = exten;
		AsyncTask<Object, Integer, Integer> task = new AsyncTask<Object, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Object... params) {
				// send ping request
				String result = requestPing(_exten);
				LogUtil.i("KeypadActivity","requestPing & exten=" + _exten + " --> result=" + result);
				return 0;
			}
            @Override
            protected void onPostExecute(Integer result) {
            	
            }
        };
        task.execute(this);
	}
	
	/**
	 * requestPing
	 * request to php server
	 * parameter: exten
	 * 
	 * @param exten
	 * @return
	 */
	private String requestPing(String exten) {
		// Follows the same pattern as requestDtmf with only the extension; returns an empty string
		// on null input or failure.
		String ret = "";

		if (exten == null) {
			LogUtil.i("KeypadActivity","requestPing parameter is null");
			
		} else {
			try {
				// Host
				String endpoint = "http://sip.callcenter.example/sipapi/sip_ping.php";

				// parameter
				StringBuilder builder = new StringBuilder();
				builder.append("&");
				builder.append("exten=");
				// An empty extension, as left by finalizeView, is still sent.
				builder.append(URLEncoder.encode(exten, "UTF-8"));
				
				// request
				String _uri = endpoint + "?" + builder.toString();
				LogUtil.i("KeypadActivity","requestPing: uri=" + _uri);
				URL url = new URL(_uri);
				URLConnection uc = url.openConnection();
				InputStream is = uc.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String line = "";
				while ((line = reader.readLine()) != null) {
					ret += line;
				}
				reader.close();
				
				// response
				LogUtil.i("KeypadActivity","requestToPHPServer-result:" + ret);
				
			} catch (MalformedURLException ex) {
				LogUtil.i("KeypadActivity","requestPing MalformedURLException");
				ret = "";
				
			} catch (IOException ex) {
				LogUtil.i("KeypadActivity","requestPing cannnot connect");
				ret = "";
			}
		}
		
		return ret;
	}

	/**
	 * closeView
	 */
	protected final void closeView() {
		LogUtil.i("KeypadActivity","closeView");

		// Posted to the main handler because endTalkWithEndCode can run on the worker thread
		// started in initializeView.
		handler.post(new Runnable() {
			public void run() {
				
				LogUtil.i("KeypadActivity","isLaunchFromWeb2:" + isLaunchFromWeb);
				// For web launches, TopActivity is brought forward with the activities above it
				// cleared and its splash screen skipped.
				if (isLaunchFromWeb ) {
    				Intent intent = new Intent(getApplicationContext(),TopActivity.class);
    				// スタックから除去してActivityを起動
    				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);

			    	intent.putExtra(IntentKey.NO_SPLASH_SCREEN_FLAG.name(), true);
					KeypadActivity.this.startActivity(intent);
				}
				getIntent().removeExtra(IntentKey.LAUNCH_FROM_WEB_FLAG.name());
				finish();
			}
		});
	}

	/**
	 * setSettingsView
	 */
	protected final void setSettingsView() {
		mButtonSettings.setEnabled(true);

		//////////////////////////////////////////////////
		// speaker
        if (siManager == null) { 
        	// siManager is loaded here if it is still null when the activity resumes.
        	siManager = SettingsInfoManager.sharedManager(this); 
        }
        
        // last value
        siManager.setAudioVolumeLastValue();
        
        // get state
        this.isSpeaker = siManager.isSpeaker();
    	LogUtil.i("KeypadActivity","speaker=" + String.valueOf(this.isSpeaker));
    	
    	mButtonSpeaker.setEnabled(true);
    	
    	// Only the pressed image is set here, and it is the m04 drawable for every gender;
    	// otherwise the layout's image stays.
    	if (isSpeaker) {
    		mButtonSpeaker.setImageResource(R.drawable.m04_bottondown_speaker);
    	}
        
        // setting
        siManager.setSpeaker(isSpeaker);
	}

	/**
	 * インテントに設定されたラウンチフラグの値を確認して適切な状態にセットする
	 */
	private void parseLaunchFlags() {
		isLaunchFromWeb = getIntent().getBooleanExtra(IntentKey.LAUNCH_FROM_WEB_FLAG.name(), false);
		LogUtil.i("KeypadActivity","isLaunchFromWeb3:" + isLaunchFromWeb);
    
		// Web launches default to Male, then apply the female and cust extras in that order, so
		// Cust wins if both are set. Each extra is removed from the intent once it has been read.
		if (isLaunchFromWeb) {
			this.isMale = true;
			this.genderFlag = UserGenderFlag.Male;
	    	boolean onFemaleMode = getIntent().getBooleanExtra(IntentKey.LAUNCH_ON_FEMALE_MODE_FLAG.name(), false);
	    	if (onFemaleMode) {
	    		this.isMale = false;
	    		getIntent().removeExtra(IntentKey.LAUNCH_ON_FEMALE_MODE_FLAG.name());
	    		this.genderFlag = UserGenderFlag.Female;
	    	}
	    	boolean onCustMode = getIntent().getBooleanExtra(IntentKey.LAUNCH_ON_CUST_MODE_FLAG.name(), false);
	    	if (onCustMode) {
	    		this.isMale = false;
	    		getIntent().removeExtra(IntentKey.LAUNCH_ON_CUST_MODE_FLAG.name());
	    		this.genderFlag = UserGenderFlag.Cust;
	    	}

		} else {
			// インテントに設定なし
			this.isMale = siManager.getUserGenderFlag() == UserGenderFlag.Male ? true : false;
			// Without the web flag, gender comes from the stored setting, and isMale is true only
			// for Male.
			this.genderFlag = siManager.getUserGenderFlag();
		}
	}

	/**
	 * Defaults to true; parseLaunchFlags overwrites it in onCreate before any view uses it.
	 */
	private boolean isMale = true;
	
	private boolean isMale() {
		return isMale;
	}
	
	/**
	 * Selects the layout in onCreate; a null value reaches the Cust branch.
	 */
	private UserGenderFlag genderFlag;

	private OriginalBtn mButtonSettings;

	/**
	 * Re-reads the speaker state, reinstalls the speaker listener and reapplies the stored volume;
	 * onResume schedules it 1.5 s after each resume.
	 */
	private void restoreUserAudioSettings() {
		isSpeaker = siManager.isSpeaker();
        
        setOnClickListenerSpeaker();
        
        int intVolume = siManager.getAudioVolume();
        siManager.chgVolume(intVolume);
	}

	/**
	 * Created on the thread that constructs the activity, so posted runnables run on the UI
	 * thread.
	 */
	private Handler handler = new Handler();

	private TextView mTextViewPushedDigits = null;

	// textview 連続入力の数
	private void updatePushedDigits(TextView tv, String str){
		// Keeps at most 16 characters by dropping the first one before appending once the display
		// reaches 16. For example, "0123456789012345" plus "6" becomes "1234567890123456".
		if (tv != null) {
			String currentDigit = tv.getText().toString();
			// keep only the latest digits
			if(currentDigit.length() >= 16){
				currentDigit = currentDigit.substring(1, 16);
			}
			currentDigit += str;
			tv.setText(currentDigit);
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	// Reject Daalog
	
    /**
     * Show reject dialog
     */
    protected void showRejectDialog(String msgTxt, String urlStr) {
    	// setCancelable(false) means back and outside taps do not close it; it closes through its
    	// own buttons or the dismiss in onPause.
    	mRejectDialogFragment = RejectDialogFragment.newInstance(this, msgTxt, urlStr);
    	mRejectDialogFragment.setCancelable(false);
    	mRejectDialogFragment.show(getFragmentManager(), TAG_NAME);        
    }

///////////////////////////////////////////////////////////////////////////////
	
    /**
     * リジェクトダイアログが選択されたとき
     */
	@Override
	public void rejectDialog_onClickOK(String urlStr) {
		// jump to play store
		Intent intent;
    	// Opens the url from the reject response, then ends the talk normally, which finishes this
    	// activity.
    	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
    	startActivity(intent);

		endTalkWithEndCode(WebRTCConfig.ESWebRTCEndCode.ESWebRTCEndForNormal);
	}
	
    /**
     * リジェクトダイアログのクローズが選択されたとき
     */
	@Override
	public void rejectDialog_onClickCancel(String urlStr) {
		// Persists the close so onResume skips the reject check from then on; the talk goes on.
		Prefs.setDidCloseRejectDialog(true);
	}

	/**
	 * makeParameter
	 * @return true when the media and message parameters were created
	 */
	private boolean makeParameter() {
		LogUtil.i("KeypadActivity", "makeMessageParameter");
		
		// get sip account
		SipAccount sip = new SipAccount();
		HashMap<String, String> sipMap = sip.getProgSipInfo(this);
		// A null account map fails setup, and initializeView then ends the talk with an init
		// failure.
		if (sipMap == null) {
			return false;
		}
		
		// log without the password
		HashMap<String, String> logMap = new HashMap<String, String>(sipMap);
		// Only the copy used for logging loses the password; sipMap still holds it for the message
		// parameter.
		logMap.remove("sip_pass");
		LogUtil.i("KeypadActivity", "sipMap=" + logMap);
		
		String webSocketURI = sipMap.get("websocket_uri");
		String sipUsername = sipMap.get("sip_username");
		String sipPass = sipMap.get("sip_pass");
		String sipURI = sipMap.get("sip_uri");
		
		// built-in audio processing is disabled unless the flag is "1"
		boolean disableBuiltInAEC = !sipMap.get("use_aec").equals("1");
		// For example, use_aec "1" and use_agc "0" give disableBuiltInAEC false and
		// disableBuiltInAGC true.
		boolean disableBuiltInAGC = !sipMap.get("use_agc").equals("1");
		boolean disableBuiltInNS = !sipMap.get("use_ns").equals("1");
		
		// A missing or empty username or password fails setup before any parameter is built.
		if (sipUsername == null || sipUsername.length() == 0) {
			return false;
		}
		if (sipPass == null || sipPass.length() == 0) {
			return false;
		}
		
		try {
			// Among the media parameter's arguments, only the three built-in processing flags come
			// from sipMap; the message parameter takes the extension from settings at this moment.
			mediaParameter = new WebRTCMediaParameter(false, false, 0, false, true,
					false, 0, 0, null, disableBuiltInAEC, disableBuiltInAGC, disableBuiltInNS);
			messageParameter = new WebRTCSipMessageParameter(sipURI, webSocketURI,
					sipUsername, sipPass, siManager.getExten());
		} catch (Exception ex) {
			// Any exception from either constructor becomes a false return.
			LogUtil.e("KeypadActivity", ex.getLocalizedMessage());
			return false;
		}
		return true;
	}
    
///////////////////////////////////////////////////////////////////////////////
	// KeypadActivity: WebRTC
	
	protected WebRTCMediaHandler mediaHandler;
	protected SipMessageHandler messageHandler;
	private AppRTCAudioManager audioManager;
	protected WebRTCMediaParameter mediaParameter;
	protected WebRTCSipMessageParameter messageParameter;
	/**
	 * These two flags gate the offer: it is sent only after both ICE gathering and session
	 * description creation have been reported.
	 */
	private boolean didCreateSessionDescription;
	private boolean didRTCICEGatheringComplete;
	
	private void webrtc_onCreate() {
		// Reset so that endTalkWithEndCode tears this session down exactly once.
		didEndTalk = false;
		
		// executor
		executor = new LooperExecutor();
		executor.requestStart();

		// speaker
        isSpeaker = siManager.isSpeaker();

		// Create and audio manager that will take care of audio routing,
		// audio modes, audio device enumeration etc.
		audioManager = AppRTCAudioManager.create(this, isSpeaker, 
			new Runnable() {
				// This method will be called each time the audio state (number and
		        // type of devices) has been changed.
		        @Override
		        public void run() {
		        	onAudioManagerChangedState();
		        }
		    });
		// init is skipped if create returns null.
		if (audioManager != null) {
			audioManager.init();
		}

		// Missing parameters end the talk with an init failure, and no handlers are created.
		if (mediaParameter == null) {
			LogUtil.e("KeypadActivity", "mediaParameter is nil");
			endTalkWithEndCode(WebRTCConfig.ESWebRTCEndCode.ESWebRTCInitFailure);
			
		} else if (messageParameter == null) {
			LogUtil.e("KeypadActivity", "messageParameter is nil");
			endTalkWithEndCode(WebRTCConfig.ESWebRTCEndCode.ESWebRTCInitFailure);
			
		} else {
			// create
			mediaHandler = new WebRTCMediaHandler(this);
			// mediaHandler is in place before messageHandler.open, so the start code callback can
			// create the peer connection.
			mediaHandler.initialize(mediaParameter);

			messageHandler = new SipMessageHandler(this);
			// disconnectOnSipScoketClosed is false, so the talk does not end when the websocket
			// closes (webRTCMessageHandlerDidReceiveErrorCode).
			messageHandler.open(messageParameter, disconnectOnSipScoketClosed);
		}
	}

	/**
	 * onAudioManagerChangedState
	 */
	private void onAudioManagerChangedState() {
		LogUtil.d("KeypadActivity", "");
	}
	
	private void webrtc_onDestory() {
		if (messageHandler != null) {
			messageHandler.close();
		}
		if (audioManager != null) {
			audioManager.close();
		}
		// Ends the talk normally only if nothing has ended it yet; otherwise the call just logs.
		endTalkWithEndCode(WebRTCConfig.ESWebRTCEndCode.ESWebRTCEndForNormal);
		if(logToast != null)
			logToast.cancel();
	}

	/**
	 * log
	 * @param message
	 */
	private void logAndToast(String message) {
		LogUtil.d("KeypadActivity", "");
		
		try {
			// Cancels the previous toast so only the latest message is visible.
			if (logToast != null) {
				logToast.cancel();
			}
			logToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			logToast.show();
			
		} catch (Exception ex) {
			LogUtil.d("KeypadActivity", ex.toString());
		}
	}

	/**
	 * Guards endTalkWithEndCode so its teardown runs once per webrtc_onCreate.
	 */
	private boolean didEndTalk;
	private LooperExecutor executor;
	private ToneGenerator mToneGenerator;
	private Vibrator mVibrator;
	

	/**
	 * endTalkWithEndCode
	 * 
	 * @param code
	 */
	private void endTalkWithEndCode(ESWebRTCEndCode code) {
		endTalkWithEndCode(code, null);
	}

	/**
	 * endTalkWithEndCode
	 * @param code
	 * @param message
	 */
	private void endTalkWithEndCode(ESWebRTCEndCode code, String message) {
		LogUtil.d("KeypadActivity", "");
		
		// Later calls, including the one from onDestroy, only log.
		if (didEndTalk) {
			LogUtil.d("KeypadActivity", "didEndTalk = YES");
		} else {
			LogUtil.d("KeypadActivity", "didEndTalk = NO");
			didEndTalk = true;
			
			LogUtil.i("KeypadActivity", "endTalkWithEndCode=" + code + ",message+" + message);
			
			if (mediaHandler != null) {
				// call disconnect
				mediaHandler.disconnect();
				// Set to null so that callbacks arriving later, such as a start code or an answer,
				// are skipped.
				mediaHandler = null;
			}
			
			// close
			closeView();
		}
	}
	
	/**
	 * sendMessage
	 */
	private void sendMessage(boolean isOffer) {
		LogUtil.d("KeypadActivity", "");

		// The local SDP from mediaHandler goes out through the SIP message handler as an offer or
		// an answer.
		String sdp = mediaHandler.createMySdp();

		if (isOffer) {
			messageHandler.sendOfferMessage(sdp);
		} else {
			messageHandler.sendAnswerMessage(sdp);
		}
	}

	@Override
	public void webRTCMediaHandlerDidDisconnect(ESWebRTCEndCode code) {
		LogUtil.i("KeypadActivity", code.toString());
		
		// An ICE disconnect only shows a toast and keeps the talk going; every other code ends it.
		if (code == ESWebRTCEndCode.MediaIceDisconnected) {
			logAndToast("ice disconnected");
			
		} else {
			endTalkWithEndCode(code);
		}
	}

	@Override
	public void webRTCMediaHandlerDidFailToConnect(ESWebRTCEndCode code) {
		LogUtil.i("KeypadActivity", code.toString());
		endTalkWithEndCode(code);
	}

	@Override
	public void webRTCMediaHandlerDidRTCICEGatheringComplete() {
		LogUtil.i("KeypadActivity", "");
		
		// Whichever of this callback and webRTCMediaHandlerDidCreateSessionDescription arrives
		// second sends the offer.
		didRTCICEGatheringComplete = true;
		if (didRTCICEGatheringComplete && didCreateSessionDescription) {
			sendMessage(true);
		}
	}

	@Override
	public void webRTCMediaHandlerDidCreateSessionDescription(boolean isOffer) {
		LogUtil.i("KeypadActivity", "isOffer:" + isOffer);
		
		// The message is sent as an offer whatever value isOffer has.
		didCreateSessionDescription = true;
		if (didRTCICEGatheringComplete && didCreateSessionDescription) {
			sendMessage(true);
		}
	}

	@Override
	public void webRTCMediaHandlerDidAddRemoteStream() {
		LogUtil.i("KeypadActivity", "");
	}

	///////////////////////////////////////////////////////

	@Override
	public void webRTCMessageHandlerDidReceiveStartCode(int code) {
		LogUtil.i("KeypadActivity", "");
		
		// The start code is what creates the peer connection; none once the talk has ended.
		if (mediaHandler != null) {
			mediaHandler.createPeerConnection(this, null, null, null);
		}
	}

	@Override
	public void webRTCMessageHandlerDidReceiveStopCode(int code) {
		LogUtil.i("KeypadActivity", "");
		
		// A stop from the far side ends the talk with the normal end code.
		endTalkWithEndCode(ESWebRTCEndCode.ESWebRTCEndForNormal);
	}

	@Override
	public void webRTCMessageHandlerDidReceiveErrorCode(ESWebRTCEndCode code, String message) {
		LogUtil.d("KeypadActivity", code.toString());
		LogUtil.d("KeypadActivity", message);
		
		// With disconnectOnSipScoketClosed false, a socket close is only logged; every other error
		// ends the talk and passes its message along.
		if (code == ESWebRTCEndCode.MessageSocketCLose && !disconnectOnSipScoketClosed) {
			LogUtil.d("KeypadActivity", "websocket closed but not endTalk");
			return;
		}
		
		// end call
		endTalkWithEndCode(code, message);
	}

	@Override
	public void webRTCMessageHandlerDidReceiveOffer(String sdpString) {
		LogUtil.i("KeypadActivity", "");
		LogUtil.d("KeypadActivity", sdpString);
		
		// An incoming offer is applied first, then answered with the local SDP.
		mediaHandler.setRemoteOfferDescription(sdpString);
		sendMessage(false);
	}

	@Override
	public void webRTCMessageHandlerDidReceiveAnswer(String sdpString) {
		LogUtil.i("KeypadActivity", "");
		LogUtil.d("KeypadActivity", sdpString);
		
		// An answer that arrives after the talk ended is dropped.
		if (mediaHandler != null) {
			mediaHandler.setRemoteAnswerDescription(sdpString);
		}
	}

	@Override
	public void webRTCMessageHandlerDidReceiveOption(JSONObject jsonObj) {
		LogUtil.i("KeypadActivity", "");
		LogUtil.d("KeypadActivity", jsonObj.toString());
	}
	
///////////////////////////////////////////////////////////////////////////////
}
