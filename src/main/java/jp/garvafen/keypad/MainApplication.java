/*
 * Sets up the process once at start: it installs multidex, keeps a static reference to the
 * application, switches LogUtil debug mode off, starts Crashlytics and Answers, and resets the
 * reject dialog flag.
 */
package jp.garvafen.keypad;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

import jp.co.bravino.Util.LogUtil;

public class MainApplication extends MultiDexApplication {
	private static  MainApplication instance = null;
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static synchronized MainApplication getInstance() {
		return instance;
	}
	
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Secondary dex files must be installed here, before any class in them is loaded.
		MultiDex.install(this);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	    LogUtil.setDebugMode(false, LogUtil.SoftPhoneLogLevel.v);
		LogUtil.i(" ", "MainApplication:onCreate");
		Log.i("MainApplication", "onCreate");

		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		
        // Reset on every process start, so a reject dialog closed in an earlier process does not
        // count for this one.
        Prefs.setDidCloseRejectDialog(false);

	}
	
	@Override
	public void onTerminate() {
	    LogUtil.d("MainApplication", "onTerminate");
	    super.onTerminate();
	  }
	 
	@Override public void onLowMemory() {
	    LogUtil.d("MainApplication", "onTerminate");
	    super.onLowMemory();
	  }	
	
}
