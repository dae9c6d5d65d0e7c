/*
 * Keeps one boolean flag in the app's default SharedPreferences, recording whether the reject
 * dialog was closed by a tap. The flag accessors are static and always read through the
 * MainApplication instance. They therefore work without the lazily created singleton, whose stored
 * context they never use.
 */
package jp.garvafen.keypad;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.bravino.Util.LogUtil;

public class Prefs
{
	public static final String TAG = Prefs.class.getSimpleName();

	// 拒否ダイアログをタップで閉じたかどうか
	private static final String PREF_KEY_DID_CLOSE_REJECT_DIALOG = "pref_key_did_close_reject_dialog";

	private static Prefs instance;
	private Context context;

	private Prefs(Context context) {
		this.context = context;
	}

	public static Prefs getInstance() {
		if (instance == null) {
			initialize(MainApplication.getInstance());
		}
		return instance;
	}

	@Deprecated
	public static Prefs getInstance(Context context) {
		if (instance == null) {
			initialize(context);
		}
		return instance;
	}

	private static void initialize(Context context) {
		instance = new Prefs(context);
	}

	private static SharedPreferences getSp() {
		return PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance());
	}

	/**
	 * 拒否ダイアログをタップで閉じたことを記録する
	 * @param didCloseRejectDialog
	 * @return
	 */
	public static boolean setDidCloseRejectDialog(boolean didCloseRejectDialog)
	{
		SharedPreferences.Editor editor = getSp().edit();
		editor.putBoolean(PREF_KEY_DID_CLOSE_REJECT_DIALOG, didCloseRejectDialog);

		// commit writes synchronously and reports success, and a failure is logged and returned to
		// the caller.
		boolean commitSuccess = editor.commit();
		if (!commitSuccess) {
			LogUtil.e(TAG, "commit error: " + "userKind");
		}
		return commitSuccess;
	}

	/**
	 * 拒否ダイアログをタップで閉じたかどうかを返す
	 * @return
	 */
	public static boolean getDidCloseRejectDialog()
	{
		// Returns false until the flag has been stored.
		return getSp().getBoolean(PREF_KEY_DID_CLOSE_REJECT_DIALOG, false);
	}
}
