/*
 * Runs one-time app startup and shutdown. At launch it installs UserTalkStrategy into
 * TalkInfoMonitor, starts SipService and sets its configuration, flags the SIP info for
 * UserSettingsInfo, and initialises audio. At termination it releases the SIP account the service
 * reports, stops the service, and clears the launch flag. That flag makes repeated launch calls
 * no-ops until terminate has run.
 */
package jp.garvafen.keypad;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.co.bravino.a9softphoneapi.SipServiceConf;
import jp.co.bravino.a9softphoneapi.TalkInfoMonitor;
import jp.garvafen.keypad.dialactivity.SipAccount;
import jp.garvafen.keypad.dialactivity.UserSettingsInfo;

/**
 * 本アプリケーション領域の独自設定情報など。
 */
public class AppDelegate {
	
	private static final String TAG_NAME = "AppDelegate";
	/**
	 * Passed to SipServiceConf as the RTP timeout (30), the pause-on-ringing flag (true) and the
	 * disconnect-on-message-end flag (false), in that order.
	 */
	private static final boolean SIPSERVICE_PAUSE_ON_CALLSTATERINGING = true;
	private static final boolean SIPSERVICE_DISCONNECT_ON_SIPMSGENDED = false;
	private static final int SIPSERVICE_RTP_TIMEOUT = 30;
	
	/**
	 * A singleton instance.
	 */
	private static AppDelegate instance = null;
	
	/**
	 * アプリケーションが起動されたか？
	 * アプリケーションは起動時の初期化設定処理を１回だけにしたいので
	 * その１回実行済フラグ。
	 */
	private boolean isLaunch = false;
	
	/**
	 * Synchronized lazy creation, so concurrent callers share one instance and one isLaunch flag.
	 */
	public static synchronized AppDelegate sharedManager()
	{
		if (instance == null) {
			instance = new AppDelegate();
			instance.isLaunch = false;
		}
		return instance;
	}
	
	/**
	 * アプリケーション「起動」時に実行されるメソッドです。
	 * TERMINALでの起動もこれ１度だけとして考えます（結果OK)。
	 * @param context
	 */
	public void applicationDidFinishLaunchingWithOptions(Context context,
			HashMap<String, Object> launchOptions)
	{
		LogUtil.i(TAG_NAME, "AppDelegate#applicationDidFinishLaunchingWithOptions:" + isLaunch);
		// Guard that makes a second launch call return immediately until applicationWillTerminate
		// resets the flag.
		if (isLaunch) return;
		isLaunch = true;

		TalkInfoMonitor monitor = TalkInfoMonitor.sharedMonitor();
		// Must come before anything uses TalkInfoMonitor, whose forwarding methods need a
		// strategy.
		monitor.setStrategy(new UserTalkStrategy());

		//	sipサービスの起動を単一のみに行うように
		Intent intent = new Intent(context, SipService.class);
		// Starting a service that is already running does not create a second instance; Android
		// only delivers another start command.
		context.startService(intent);

		//	sipサービスの設定値のセット
		SipService.setConf(new SipServiceConf(
				SIPSERVICE_RTP_TIMEOUT,
				SIPSERVICE_PAUSE_ON_CALLSTATERINGING,
				SIPSERVICE_DISCONNECT_ON_SIPMSGENDED
				));


		//	sip接続先などの情報をセット
		UserSettingsInfo.setChgSipInfo(true);

		//	スピーカーの設定
		MgiAudioManager mam = new MgiAudioManager(context);
		mam.initializeAudioMode();
	}
	
	
	/**
	 * アプリケーション「終了」時に実行されるメソッドです。
	 * @param context
	 */
	public void applicationWillTerminate(Context context)
	{
		LogUtil.i(TAG_NAME, "AppDelegate#applicationWillTerminate");
	
		// The account release is skipped when the service reports a null username.
		String sipUsername = SipService.sipUsername();
		if(sipUsername!=null)
		{
			SipAccount sip = new SipAccount();
			if(sip.releaseProgSipInfo(sipUsername, context)) {
				LogUtil.i(TAG_NAME, sipUsername+"を解放しました。");
			}
			else {
				LogUtil.i(TAG_NAME, sipUsername+"を解放できませんでした。");
			}
		}
	
		//	sipサービス終了
		Intent intent = new Intent(context, SipService.class);
		// Stops the service; clearing isLaunch afterwards lets the next launch call run the full
		// setup again.
		context.stopService(intent);
	
		isLaunch = false;
	}

}
