/*
 * Holds one account's login details and related values as strings, and moves them between an
 * instance and the app's default SharedPreferences under fixed "A9_" keys. setUserDefaults writes
 * every field except the device token, which only setUserDefaultsDeviceToken writes, and
 * setUserDefaultsMembPoint rewrites only the point. getUserDefaults builds a new instance from
 * those keys and fills absent keys with defaults, while getUserDefaultsMembPoint reads the point
 * alone. Every static method leaves storage untouched when the context is null.
 */
package jp.co.bravino.a9softphoneapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AccountSettingsInfo {
	/**
	 * クラス変数
	 */
	private static final String KEY_OF_USERDEFAULTS_ACCOUNT_USERNAME = "A9_accountUsername";
	/**
	 * Writers and readers below share these key strings, together with the username key above;
	 * renaming one leaves values saved under the old name unread.
	 */
	private static final String KEY_OF_USERDEFAULTS_ACCOUNT_PROGID = "A9_accountProgID";
	private static final String KEY_OF_USERDEFAULTS_ACCOUNT_IDCODE = "A9_accountIdcode";
	private static final String KEY_OF_USERDEFAULTS_ACCOUNT_PASS = "A9_accountPass";
	private static final String KEY_OF_USERDEFAULTS_ACCOUNT_USER_TYPE = "A9_accountUserType";
	private static final String KEY_OF_USERDEFAULTS_ACCOUNT_DEVICE_TOKEN = "A9_accountDeviceToken";
	private static final String KEY_OF_USERDEFAULTS_ACCOUNT_SESSION_ID = "A9_accountSid";
	private static final String KEY_OF_USERDEFAULTS_ACCOUNT_POINT = "A9_accountPoint";
	/**
	 * インスタンス変数
	 */
	/** ユーザー名 */
	private String username;
	/** プログラムID */
	private String progID;
	/** アカウント固有ID */
	private String idcode;
	/** パスワード */
	private String password;
	/** ユーザー種別 */
	private String userType;
	/** デバイストークン */
	private String deviceToken;
	/** セッションID */
	private String sessionID;
	/** ポイント */
	private String point;

	/**
	 * 下記力パラメーターの正当性をチェックする。
	 *
	 * @return true: 正常 false: 異常
	 */
	public boolean isCorrectParameter() {
		// Returns true without inspecting any field, so every instance passes this check.
		boolean result = true;

		return result;
	}

	/**
	 * ログインの認証情報をSharedPreferencesに格納する。
	 *
	 * @param accountInfo 引数
	 * @param context SharedPreferencesを取得すために、ApplicationContextは必要です。
	 */
	public static void setUserDefaults(
			AccountSettingsInfo accountInfo, Context context) {
		// A null context stores nothing and raises no error; with a non-null context, accountInfo
		// must be non-null because its getters are called directly.
		if (context != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// Each key gets its own editor and synchronous commit, so values are written one after
			// another rather than as one batch, and the boolean results of commit are ignored.
			sp.edit().putString(KEY_OF_USERDEFAULTS_ACCOUNT_USERNAME,
					accountInfo.getUsername()).commit();
			sp.edit().putString(KEY_OF_USERDEFAULTS_ACCOUNT_PROGID,
					accountInfo.getProgID()).commit();
			sp.edit().putString(KEY_OF_USERDEFAULTS_ACCOUNT_IDCODE,
					accountInfo.getIdcode()).commit();
			// String.valueOf turns a null field into the text "null", which getUserDefaults then
			// returns instead of its "" default; username, progID and idcode are passed without
			// this conversion.
			sp.edit().putString(KEY_OF_USERDEFAULTS_ACCOUNT_PASS,
					String.valueOf(accountInfo.getPassword())).commit();
			sp.edit().putString(KEY_OF_USERDEFAULTS_ACCOUNT_SESSION_ID,
					String.valueOf(accountInfo.getSessionID())).commit();
			sp.edit().putString(KEY_OF_USERDEFAULTS_ACCOUNT_USER_TYPE,
					String.valueOf(accountInfo.getUserType())).commit();
			sp.edit().putString(KEY_OF_USERDEFAULTS_ACCOUNT_POINT,
					String.valueOf(accountInfo.getPoint())).commit();
		}
	}

	/**
	 * デバイストークンをSharedPreferencesに格納する。
	 *
	 * @param deviceToken アカウントのデバイストークン
	 * @param context SharedPreferencesを取得すために、ApplicationContextは必要です。
	 */
	public static void setUserDefaultsDeviceToken(String deviceToken, Context context) {
		if (context != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// Only the device token key is written, so it survives later setUserDefaults calls
			// unchanged.
			sp.edit().putString(KEY_OF_USERDEFAULTS_ACCOUNT_DEVICE_TOKEN, deviceToken).commit();
		}
	}

	/**
	 * ポイントをSharedPreferencesに格納する。
	 *
	 * @param point アカウントのポイント
	 * @param context SharedPreferencesを取得すために、ApplicationContextは必要です。
	 */
	public static void setUserDefaultsMembPoint(String point, Context context) {
		if (context != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// Overwrites only the point key and leaves the other stored values as they were.
			sp.edit().putString(KEY_OF_USERDEFAULTS_ACCOUNT_POINT, point).commit();
		}
	}

	/**
	 * SharedPreferencesからログインの認証情報を取得する。
	 *
	 * @param context SharedPreferencesを取得すために、ApplicationContextは必要です。
	 * @return 取得してきた認証情報が格納されているAccountSettingsInfoインスタンス
	 */
	public static AccountSettingsInfo getUserDefaults(Context context) {
		// With a null context the returned instance keeps every field null, unlike the defaults
		// applied when a context is given.
		AccountSettingsInfo accountInfo = new AccountSettingsInfo();
		if (context != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// Absent keys read as "" for the text fields and "0" for user type, point and device
			// token, so an account never saved comes back with username "" and point "0".
			String username = sp.getString(KEY_OF_USERDEFAULTS_ACCOUNT_USERNAME, "");
			String progID = sp.getString(KEY_OF_USERDEFAULTS_ACCOUNT_PROGID, "");
			String idcode = sp.getString(KEY_OF_USERDEFAULTS_ACCOUNT_IDCODE, "");
			String password = sp.getString(KEY_OF_USERDEFAULTS_ACCOUNT_PASS, "");
			String sessionID = sp.getString(KEY_OF_USERDEFAULTS_ACCOUNT_SESSION_ID, "");
			String type = sp.getString(KEY_OF_USERDEFAULTS_ACCOUNT_USER_TYPE, "0");
			String point = sp.getString(KEY_OF_USERDEFAULTS_ACCOUNT_POINT, "0");
			String deviceToken = sp.getString(KEY_OF_USERDEFAULTS_ACCOUNT_DEVICE_TOKEN, "0");
			accountInfo.setUsername(username);
			accountInfo.setProgID(progID);
			accountInfo.setIdcode(idcode);
			accountInfo.setPassword(password);
			accountInfo.setSessionID(sessionID);
			accountInfo.setUserType(type);
			accountInfo.setPoint(point);
			accountInfo.setDeviceToken(deviceToken);
		}

		return accountInfo;
	}

	/**
	 * SharedPreferencesからポイントを取得する。
	 *
	 * @param context SharedPreferencesを取得すために、ApplicationContextは必要です。
	 * @return 取得してきたポイントが格納されている文字列
	 */
	public static String getUserDefaultsMembPoint(Context context) {
		String result = "0";
		// The result is never null or empty: a null context returns "0" without touching storage.
		if (context == null) {
			result = "0";
		} else {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			result = pref.getString(KEY_OF_USERDEFAULTS_ACCOUNT_POINT, "0");
			// A stored empty string is also mapped to "0", so "" gives "0" while a stored "15" is
			// returned as "15".
			if (result == null || result.equals("")) {
				result = "0";
			}
		}

		return result;
	}

	/****************************************************************************
	 * スタンダードメソッド
	 ***************************************************************************/
	/**
	 * ユーザー名
	 * @return ユーザー名
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * ユーザー名
	 * @param username ユーザー名
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * プログラムID
	 * @return プログラムID
	 */
	public String getProgID() {
		return progID;
	}

	/**
	 * プログラムID
	 * @param progID プログラムID
	 */
	public void setProgID(String progID) {
		this.progID = progID;
	}

	/**
	 * アカウント固有ID
	 * @return アカウント固有ID
	 */
	public String getIdcode() {
		return idcode;
	}

	/**
	 * アカウント固有ID
	 * @param idcode アカウント固有ID
	 */
	public void setIdcode(String idcode) {
		this.idcode = idcode;
	}

	/**
	 * パスワード
	 * @return パスワード
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * パスワード
	 * @param password パスワード
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * ユーザー種別
	 * @return ユーザー種別
	 */
	public String getUserType() {
		return userType;
	}

	/**
	 * ユーザー種別
	 * @param userType ユーザー種別
	 */
	public void setUserType(String userType) {
		this.userType = userType;
	}

	/**
	 * デバイストークン
	 * @return デバイストークン
	 */
	public String getDeviceToken() {
		return deviceToken;
	}

	/**
	 * デバイストークン
	 * @param deviceToken デバイストークン
	 */
	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	/**
	 * セッションID
	 * @return セッションID
	 */
	public String getSessionID() {
		return sessionID;
	}

	/**
	 * セッションID
	 * @param sessionID セッションID
	 */
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	/**
	 * ポイント
	 * @return ポイント
	 */
	public String getPoint() {
		return point;
	}

	/**
	 * ポイント
	 * @param point ポイント
	 */
	public void setPoint(String point) {
		this.point = point;
	}

}
