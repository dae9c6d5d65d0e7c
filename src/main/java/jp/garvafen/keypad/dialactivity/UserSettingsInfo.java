/*
 * Holds the user's SIP account and call options and moves them to and from the app's default
 * SharedPreferences, where every value is stored as a string. getUserDefaults reads the keys and
 * falls back to an empty string, 0 or false. setUserDefaults writes the same fields back under the
 * same keys. getSipInfo turns freshly loaded settings into the SipSettingsInfo the softphone API
 * uses. A static flag, shared across the process and never stored, is set and read through
 * setChgSipInfo and isChgSipInfo.
 */
package jp.garvafen.keypad.dialactivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.bravino.a9softphoneapi.SipSettingsInfo;

/**
 * ユーザー設定クラス
 */
public class UserSettingsInfo {
	// --------------------------------------------------------------------------------------------------------
	// 定数定義
	// --------------------------------------------------------------------------------------------------------
	//クラスタグ
	private static final String		TAG_NAME				= "UserSettingsInfo";
	
	
	// --------------------------------------------------------------------------------------------------------
	// メンバー変数
	// --------------------------------------------------------------------------------------------------------
	private String 		username;
	private String		password;
	private String		servAddr;
	private int 		servPort;
	private boolean		useTransportTCP;
	private int 		codecType;
	private int 		dtmfType;
	private boolean		useOriginalServer;
	/**
	 * Kept only in memory: no preference key is read or written for it.
	 */
	private boolean		notifyPhoneNumber;
	
	/**
	 * Static, so every caller in the process sees one value; it starts false whenever the process
	 * starts.
	 */
	private static boolean isChgSipInfo = false;
	
	// --------------------------------------------------------------------------------------------------------
	// ユーザ設定情報
	// --------------------------------------------------------------------------------------------------------
	public static void setUserDefaults(Context context) {
		// Loading and then saving rewrites the stored keys in normal form. For example, a stored
		// port "abc" is read as 0 and written back as "0".
		UserSettingsInfo info = getUserDefaults(context); 
		setUserDefaults(info, context);
	}
	public static void setUserDefaults(UserSettingsInfo info, Context context) {
		// 保存先の準備
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        
		// Each key is committed separately, giving eight synchronous writes; if a later one fails,
		// the earlier keys stay written.
		sp.edit().putString("userUsername", info.getUsername()).commit();
		sp.edit().putString("userPass", String.valueOf(info.getPassword())).commit();
		sp.edit().putString("userServAddr", String.valueOf(info.getServAddr())).commit();
		sp.edit().putString("userServPort", String.valueOf(info.getServPort())).commit();
		// Booleans are stored as "true" or "false" by String.valueOf, and Boolean.valueOf reads
		// them back on load.
		sp.edit().putString("userUseTCP", String.valueOf(info.getUseTransportTCP())).commit();
		sp.edit().putString("userCodecType", String.valueOf(info.getCodecType())).commit();
		sp.edit().putString("userDtmfType", String.valueOf(info.getDtmfType())).commit();
		sp.edit().putString("userUseOriginalServer", String.valueOf(info.getUseOriginalServer())).commit();
	}
	
	public static UserSettingsInfo getUserDefaults(Context context) {
        //保存先からデフォルト値を取得する準備
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String username = sp.getString("userUsername", "");
        String password = sp.getString("userPass", "");
        String servAddr = sp.getString("userServAddr", "");
        // A missing number key reads as "0". A missing boolean key also reads as "0", which
        // Boolean.valueOf turns into false, since only "true" in any letter case gives true.
        String servPort = sp.getString("userServPort", "0");
        String useTCP = sp.getString("userUseTCP", "0");
        String codecType = sp.getString("userCodecType", "0");
        String dtmfType = sp.getString("userDtmfType", "0");
        String useOriginalServer = sp.getString("userUseOriginalServer", "0");
        
        UserSettingsInfo info = new UserSettingsInfo();
        
        info.setUsername(username);
        info.setPass(password);
        info.setServAddr(servAddr);
        
        try {
        	// A stored value that is not a decimal int, such as "" or "12a", falls back to port 0.
        	info.setServPort(Integer.valueOf(servPort));
        } catch(NumberFormatException e) {
        	info.setServPort(0);
        }
        
        try {
        	info.setUseTransportTCP(Boolean.valueOf(useTCP));
        } catch(NumberFormatException e) {
        	info.setUseTransportTCP(false);
        }
        
        try {
        	info.setCodecType(Integer.valueOf(codecType));
        } catch(NumberFormatException e) {
        	info.setCodecType(0);
        }
        
        try {
        	info.setDtmfType(Integer.valueOf(dtmfType));
        } catch(NumberFormatException e) {
        	info.setDtmfType(0);
        }
        
        try {
        	info.setUseOriginalServer(Boolean.valueOf(useOriginalServer));
        } catch(NumberFormatException e) {
        	info.setUseOriginalServer(false);
        }
        
        return info;
	}
	
	/**
	 * Reads the preferences again on each call, so values saved by setUserDefaults appear on the
	 * next call. Seven connection fields are copied into a new SipSettingsInfo; useOriginalServer
	 * and notifyPhoneNumber are not copied.
	 */
	public static SipSettingsInfo getSipInfo(Context context) {
		UserSettingsInfo userInfo = getUserDefaults(context);
		SipSettingsInfo info;
		
		if( userInfo == null ) {
			info = null;
		} else {
			info = new SipSettingsInfo();
			info.setUsername(userInfo.getUsername());
			info.setPass(userInfo.getPassword());
			info.setServAddr(userInfo.getServAddr());
			info.setServPort(userInfo.getServPort());
			info.setUseTransportTCP(userInfo.getUseTransportTCP());
			info.setCodecType(userInfo.getCodecType());
			info.setDtmfType(userInfo.getDtmfType());
		}
		
		return info;
	}
	
	public static void setChgSipInfo(boolean flag) {
		isChgSipInfo = flag;
	}
	
	public static boolean isChgSipInfo() {
		return isChgSipInfo;
	}
	
	// --------------------------------------------------------------------------------------------------------
	// ゲッタールーチン＆セッタールーチン
	// --------------------------------------------------------------------------------------------------------
	public UserSettingsInfo() {
	}
	
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getPassword() {
		return password;
	}

	public void setPass(String password) {
		this.password = password;
	}

	public String getServAddr() {
		return servAddr;
	}

	public void setServAddr(String servAddr) {
		this.servAddr = servAddr;
	}

	public int getServPort() {
		return servPort;
	}

	public void setServPort(int servPort) {
		this.servPort = servPort;
	}

	public boolean getUseTransportTCP() {
		return useTransportTCP;
	}



	public void setUseTransportTCP(boolean useTCP) {
		this.useTransportTCP = useTCP;
	}



	public int getCodecType() {
		return codecType;
	}



	public void setCodecType(int codecType) {
		this.codecType = codecType;
	}



	public int getDtmfType() {
		return dtmfType;
	}



	public void setDtmfType(int dtmfType) {
		this.dtmfType = dtmfType;
	}



	public boolean getUseOriginalServer() {
		return useOriginalServer;
	}



	public void setUseOriginalServer(boolean useOriginalServer) {
		this.useOriginalServer = useOriginalServer;
	}
	
	public void setNotifyPhoneNumber(boolean notifyPhoneNumber) {
		this.notifyPhoneNumber = notifyPhoneNumber;
	}
	
	public boolean isNotifyPhoneNumber() {
		return this.notifyPhoneNumber;
	}
}
