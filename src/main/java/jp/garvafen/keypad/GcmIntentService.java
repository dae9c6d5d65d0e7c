/*
 * Handles one incoming GCM push, handed over as a wakeful intent from GcmBroadcastReceiver.
 * Send-error and deleted types are filtered out. Otherwise it increments a badge count stored as a
 * string in default shared preferences, pushes that count to the launcher icon through
 * ShortcutBadger, and posts one notification whose tap target depends on whether a SIP call is
 * active. Each normal return calls completeWakefulIntent so the receiver's wake lock is released.
 */
package jp.garvafen.keypad;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.garvafen.keypad.shortcutBadger.ShortcutBadger;

/**
 * IntentService runs onHandleIntent on one worker thread, so pushes are processed one at a time,
 * off the main thread.
 */
public class GcmIntentService extends IntentService {
	public static final String TAG_NAME = "GcmIntentService";
    /** コンテント：タイトル */
    public static final String TITLE = "title";
    /** コンテント：メッセージ */
    public static final String MESSAGE = "message";
	/**
	 * 通知するID
	 */
	public static final int NOTIFICATION_ID = R.layout.activity_top;

	
	/**
	 * The name given to super names that worker thread.
	 */
	public GcmIntentService() {
		super(TAG_NAME);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        // If extras is empty the type checks are skipped, and the badge and notification are still
        // produced with the default message text.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        // Send-error and deleted types bring no message: no badge and no notification.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            	LogUtil.i(TAG_NAME, "messageType: "+messageType+",body:"+extras.toString());
            	GcmBroadcastReceiver.completeWakefulIntent(intent);
            	return;
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            	LogUtil.i(TAG_NAME, "messageType: "+messageType+",body:"+extras.toString());
            	GcmBroadcastReceiver.completeWakefulIntent(intent);
            	return;
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	LogUtil.i(TAG_NAME, "messageType: "+messageType+",body:"+extras.toString());
            }
        }
        
        // バッジ表示
        LogUtil.i(TAG_NAME, "GCM Recveied");
        LogUtil.i(TAG_NAME, extras.toString());
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The count is kept as a string with "0" as the default, so the first push stores "1"; a
		// stored "4" becomes 5 and is written back as "5".
		String badgeNum = sp.getString("settingsInfoBadgeNum", "0");
		int badgeNumInt = Integer.valueOf(badgeNum);
		badgeNumInt++;
		// SP更新
		sp.edit().putString("settingsInfoBadgeNum", String.valueOf(badgeNumInt)).apply();
		LogUtil.i(TAG_NAME, "set: badge num="+String.valueOf(badgeNumInt));
        
        // The icon gets the same incremented value that was just saved, so the badge and
        // preferences stay in step.
        ShortcutBadger.applyCount(GcmIntentService.this, badgeNumInt);

		// Launcherアプリの情報を取得し、パッケージ名のみ取り出す
		Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
		launcherIntent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo resolveInfo = getPackageManager().resolveActivity(launcherIntent, PackageManager.MATCH_DEFAULT_ONLY);
		String currentHomePackage = resolveInfo.activityInfo.packageName;
        
		String MSG_TITLE = this.getString(R.string.app_name);
		// The title is always the app name; only the "message" key is read from the payload, with
		// a fixed fallback when it is absent.
		String MSG_MESSAGE = extras.getString(MESSAGE, "新着のお知らせ");
		
        Intent pendingIntent;
        // 通話中の場合はActivity切替えしない
        boolean talkFlg = SipService.isTalking();
        // During a call an empty Intent is used so tapping does not bring TopActivity forward over
        // the call; the launch flag is attached either way.
        if (talkFlg) {
        	pendingIntent = new Intent();
        } else {
            pendingIntent = new Intent(getApplicationContext(), TopActivity.class);
        }
        // Notification→Activity起動時判定用のフラグ
        pendingIntent.putExtra(AppConst.IntentKey.LAUNCH_FROM_NOTIFIICATION_FLAG.name(), true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with the latest ones on each push.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);    						
		
        Notification notification = new NotificationCompat.Builder(this)
		        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
		        .setContentTitle(MSG_TITLE)
		        .setContentText(MSG_MESSAGE)
		        .setContentIntent(pi)
		        .setSmallIcon(getNotificationIcon())
		        .setAutoCancel(true)
		        .build();

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A fixed ID makes each push replace the previous notification instead of stacking; the
        // badge keeps the running count.
        manager.notify(NOTIFICATION_ID, notification);
        
        GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private int getNotificationIcon() {
		// From Lollipop on, status bar icons are drawn as white silhouettes, so the monochrome
		// icon is chosen there.
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.ic_launcher_mono : R.drawable.ic_launcher;
	}
	
}
