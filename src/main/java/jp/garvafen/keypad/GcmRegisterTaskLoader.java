/*
 * Registers the device with GCM on a loader's background thread and saves the returned
 * registration id together with the current app version code through SettingsInfoManager. The
 * loader yields no result, and an IOException from registration is only logged, so the stored
 * values stay as they were.
 */
package jp.garvafen.keypad;

import android.app.Activity;
import android.content.AsyncTaskLoader;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import jp.co.bravino.Util.LogUtil;

public class GcmRegisterTaskLoader extends AsyncTaskLoader<Void> {
    public static final String TAG_NAME = "GcmRegisterTaskLoader";
	
	private final GoogleCloudMessaging gcm;
	private Activity mActivity;
	private SettingsInfoManager siManager;
	
	public GcmRegisterTaskLoader(Activity activity, GoogleCloudMessaging gcm) {
		super(activity.getApplicationContext());
		this.gcm = gcm;
		this.mActivity = activity;
		siManager = SettingsInfoManager.sharedManager(activity);
	}
	
	@Override
	public Void loadInBackground() {
    	try {
			// register blocks on network I/O, which is why it runs inside loadInBackground.
			String regid = gcm.register("YOUR_GCM_SENDER_ID");
			// 登録IDとアプリのバージョンコードを保存
	    	if (siManager != null) {
	    		siManager.setGcmRegistrationId(regid);
	    		int appCode = CommonUtils.getAppVersionCode(getContext());
	    		siManager.setAppVersionCode(String.valueOf(appCode));
	    	}
		} catch (IOException e) {
			LogUtil.i(TAG_NAME, e.toString());
			e.printStackTrace();
		}		
		
		return null;
	}

}
