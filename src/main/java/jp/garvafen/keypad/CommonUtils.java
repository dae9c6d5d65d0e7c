/*
 * Static helpers for a phone-keypad app that check device state, place calls, build HTML dialogs
 * and exchange GET requests with a PHP app server, using a JSON field named "result" as the
 * answer. Most server methods build a parameter map and pass it to
 * requestToPHPServerOnThreadPrimitive, either directly or through requestToPHPServerOnThread. That
 * method runs requestToPHPServer on a worker thread and blocks the caller for about a second. Many
 * methods retry up to MAX_REQUEST_TRY times while the reply is empty, then read "result" with
 * JSONObject or through toResultMapFromJsonString. The only shared state is the static
 * pendingRequests map, which lets a timed-out request be waited on again instead of being sent
 * twice.
 */
package jp.garvafen.keypad;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.A9SoftPhoneUtil;
import jp.garvafen.keypad.AppConst.IntentKey;
import jp.garvafen.keypad.AppConst.UserGenderFlag;
import jp.garvafen.keypad.AppConst.UserPaidType;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class CommonUtils {

	public static final String TAG_NAME = "CommonUtils";
	/**
	 * Callers count down with `--cnt >= 0` starting from this value, so 10 means at most ten
	 * attempts. Each attempt waits about 1.1 s, so one retrying call can block its thread for
	 * roughly 11 s.
	 */
	private static int MAX_REQUEST_TRY = 10;
	// PHP requests given up on while still running, by URL and parameters
	private static final Map<String, Object> pendingRequests = new ConcurrentHashMap<String, Object>();

	//Check if given phone number is a mobile number: "0[6-9]0" followed by 8 digits
	public static boolean isValidPhoneNumber(String phoneNumber) {
		// The pattern is anchored at both ends, so find() only succeeds on the whole string, which
		// must be exactly 11 digits. For example "09012345678" passes, and "0312345678" fails on
		// its second digit and its length.
		final Pattern p = Pattern.compile("^0[6-9]0[0-9]{4}[0-9]{4}$");
		final Matcher m = p.matcher(phoneNumber);
		return m.find();
	}

	//Terminate all activities explicitly.
	public static void terminateActivities( Context context ) {

		LogUtil.i( TAG_NAME, "terminateActivities" );

		final Intent intent = new Intent(context, TopActivity.class);
		// CLEAR_TOP finishes every activity above TopActivity in its task. NEW_TASK lets a
		// non-activity Context start it. The extra added next is always true.
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP );
		intent.putExtra(IntentKey.EXPLICIT_TERMINATATION_FLAG.name(), true );
		context.startActivity( intent );
	}

	//Make a normal phone call.
	@SuppressLint("MissingPermission")
	public static void phoneCall( Context context, String phoneCallNumber ) {

		LogUtil.i( TAG_NAME, "phoneCall" );

		final Uri uri = Uri.parse( "tel:" + phoneCallNumber );
		// ACTION_CALL places the call directly instead of opening the dialer. That is why the
		// CALL_PHONE grant is checked first; without it startActivity would throw a
		// SecurityException.
		final Intent intent = new Intent( Intent.ACTION_CALL, uri );

		if( isAuthedPermission( context, Manifest.permission.CALL_PHONE ) ){
			context.startActivity( intent );

		} else {

			// toast表示
			Toast.makeText( context, R.string.not_auth_tel, Toast.LENGTH_LONG).show();

		}
	}

	//Check permission.
	public static boolean isAuthedPermission( Context context, String permision ) {

		LogUtil.i( TAG_NAME, "permission=" + permision );

		// Anything other than PERMISSION_GRANTED yields false, and the raw check code is logged
		// for diagnosis.
		int permissionCheck = ContextCompat.checkSelfPermission( context, permision );
		boolean ret = true ;
		if(permissionCheck != PackageManager.PERMISSION_GRANTED){
			LogUtil.i( TAG_NAME, "permissionCheck=" + permissionCheck );
			ret = false;
		}
		return ret;
	}

	//Check if there is an available SIM card or not.
	public static boolean isValidSimStatus( Context context ) {

		final TelephonyManager telManager = (TelephonyManager)context.getSystemService( context.TELEPHONY_SERVICE );
		String simStatusStr = "";
		boolean status = true;

		// Only UNKNOWN, ABSENT and PUK_REQUIRED make the result false. PIN required, network
		// locked, ready and any unlisted state all keep true. The Japanese labels are only written
		// to the log.
		switch ( telManager.getSimState() ) {
			case TelephonyManager.SIM_STATE_UNKNOWN :
				simStatusStr = "SIM不明";
				status = false;
				break;
			case TelephonyManager.SIM_STATE_ABSENT :
				simStatusStr = "SIMなし";
				status = false;
				break;
			case TelephonyManager.SIM_STATE_PIN_REQUIRED :
				simStatusStr = "PIN待ち";
				break;
			case TelephonyManager.SIM_STATE_PUK_REQUIRED :
				simStatusStr = "PUK待ち";
				status = false;
				break;
			case TelephonyManager.SIM_STATE_NETWORK_LOCKED :
				simStatusStr = "ロック";
				break;
			case TelephonyManager.SIM_STATE_READY :
				simStatusStr = "あり";
				break;
			default :
				simStatusStr = "不明";
				break;
		}

		LogUtil.i( TAG_NAME, "SIM Status=" + simStatusStr );
		return status;
	}

	//Check if given phone number is valid or not. Return value 0 means valid.
	public static boolean isRegisteredPhoneNumberDev( String phoneNumber ){

		boolean checkResult = false;
		HashMap<String, String> parameter;
		String jsonStr;
		String result;

		LogUtil.i( TAG_NAME, "phone number=" + phoneNumber );

		// A null or empty number returns false without touching the network.
		if( phoneNumber==null || phoneNumber.equals("") ){
			return checkResult;
		}

		parameter = new HashMap<String, String>();
		parameter.put( "function_name", "tel_auth" );
		parameter.put( "tel", phoneNumber );

		LogUtil.i( TAG_NAME, "isRegisteredPhoneNumber: queryParam=" + parameter.toString() );
		// PHPにリクエストする
		jsonStr = requestToPHPServerOnThread( "http://203.0.113.10/sphone/keypad_app_test_.php", parameter );
		LogUtil.i( TAG_NAME, "isRegisteredPhoneNumber: jsonStr=" + jsonStr );

		try{
			JSONObject jobj = new JSONObject(jsonStr);
			result = jobj.getString("result");
			LogUtil.i( TAG_NAME, "result=" + result );
		}catch( JSONException e ) {
			e.printStackTrace();
			return checkResult;
		}

		// In this variant the server signals a registered number with "0". The non-Dev variant
		// below expects "1".
		checkResult =result.equals("0");

		LogUtil.i( TAG_NAME, "isRegisteredPhoneNumber: checkResult=" + String.valueOf(checkResult) );

		return checkResult;
	}

	//Check if given phone number is valid or not. Return value 1 means valid.
	public static boolean isRegisteredPhoneNumber( String phoneNumber, String idCode, String telAuthId ){

		boolean checkResult = false;
		HashMap<String, String> parameter;
		String jsonStr;
		String result;

		LogUtil.i( TAG_NAME, "phone number=" + phoneNumber );

		if( phoneNumber==null || phoneNumber.equals("") ){
			return checkResult;
		}

		parameter = new HashMap<String, String>();
		parameter.put( "req", "telchk" );
		parameter.put( "tel", phoneNumber );
		parameter.put( "idcode", idCode );
		parameter.put( "regid", telAuthId );

		LogUtil.i( TAG_NAME, "isRegisteredPhoneNumber: queryParam=" + parameter.toString() );
		// PHPにリクエストする (空の応答なら再試行)
		jsonStr = "";
		int cnt = MAX_REQUEST_TRY;
		// Trace: cnt starts at 10 and the pre-decrement yields 9 down to 0, so the loop makes at
		// most ten calls. It stops at the first non-empty reply.
		while( jsonStr.equals("") && --cnt >= 0 ){
			// The same parameter map is passed on every pass, so the pending-request key stays
			// identical. An attempt that timed out is waited on again rather than sent again.
			jsonStr = requestToPHPServerOnThreadPrimitive( "http://app-server.example/module/app.php", parameter );
		}

		LogUtil.i( TAG_NAME, "isRegisteredPhoneNumber: jsonStr=" + jsonStr );
		try{
			JSONObject jobj = new JSONObject(jsonStr);
			// getString throws when "result" is missing, so a reply without that key also ends in
			// false.
			result = jobj.getString("result");
			LogUtil.i( TAG_NAME, "result=" + result );
		}catch( JSONException e ) {
			e.printStackTrace();
			return checkResult;
		}

		// Only the exact string "1" counts as registered. "0", "01" or any other value gives
		// false.
		checkResult =result.equals("1");
		LogUtil.i( TAG_NAME, "isRegisteredPhoneNumber: checkResult=" + String.valueOf(checkResult) );

		return checkResult;
	}

	/**
	 * The body is empty, so calling this has no effect and sends nothing.
	 */
	public static void requestRegisterPhoneNumberDev( String phoneNumber, boolean isMale ){}

	//Register given phone number on the app server.
	//Returns the server's result, or an empty string on failure.
	public static String requestRegisterPhoneNumber( String phoneNumber, UserGenderFlag genderFlag, String idCode ){

		String result = "";
		HashMap<String, String> parameter;
		String jsonStr;

		LogUtil.i( TAG_NAME, "requestRegisterPhoneNumber: phone number=" + phoneNumber );
		LogUtil.i( TAG_NAME, "requestRegisterPhoneNumber: gender=" + genderFlag.name() );

		if( phoneNumber==null || phoneNumber.equals("") ){
			return result;
		}

		String gender = "";

		// Male, Female and Cust map to the server's type words. Any other flag value leaves the
		// type empty and sends "type=".
		if( genderFlag == UserGenderFlag.Male ){
			gender = "male";

		} else if( genderFlag == UserGenderFlag.Female ){
			gender = "female";

		} else if( genderFlag == UserGenderFlag.Cust ){
			gender = "cust";
		}

		parameter = new HashMap<String, String>();
		parameter.put( "req", "telreg" );
		parameter.put( "tel", phoneNumber );
		parameter.put( "type", gender );
		parameter.put( "idcode", idCode );

		LogUtil.i( TAG_NAME, "requestRegisterPhoneNumber: queryParam=" + parameter.toString() );

		// PHPにリクエストする (空の応答なら再試行)
		jsonStr = "";
		int cnt = MAX_REQUEST_TRY;
		while( jsonStr.equals("") && --cnt >= 0 ){
			jsonStr = requestToPHPServerOnThreadPrimitive( "http://app-server.example/module/app.php", parameter );
		}
		LogUtil.i( TAG_NAME, "requestRegisterPhoneNumber: jsonStr=" + jsonStr );
		try{
			JSONObject jobj = new JSONObject(jsonStr);
			// The server's result is returned verbatim, whatever its value. An empty string comes
			// back only for an empty number, or when the reply cannot be parsed or has no
			// "result".
			result = jobj.getString("result");
			LogUtil.i( TAG_NAME, "result=" + result );

		}catch( JSONException e ) {
			e.printStackTrace();
			return "";
		}

		LogUtil.i( TAG_NAME, "requestRegisterPhoneNumber: result=" + result );

		return result;
	}

	//Check if review has been passed or not.
	public static boolean isReviewPassedDev(){

		boolean checkResult = false;
		HashMap<String, String> parameter;
		String jsonStr;
		String result;

		parameter = new HashMap<String, String>();
		parameter.put( "function_name", "is_review" );

		LogUtil.i( TAG_NAME, "isReviewPassed: queryParam=" + parameter.toString() );
		// PHPにリクエストする
		jsonStr = requestToPHPServerOnThread( "http://203.0.113.10/sphone/keypad_app_test_.php", parameter );
		LogUtil.i( TAG_NAME, "isReviewPassed: jsonStr=" + jsonStr );

		try{
			JSONObject jobj = new JSONObject(jsonStr);
			result = jobj.getString("result");
			LogUtil.i( TAG_NAME, "result=" + result );
		}catch( JSONException e ) {
			e.printStackTrace();
			return false;
		}

		// A review counts as passed here on "0". The non-Dev variant expects "1".
		checkResult =result.equals("0");
		LogUtil.i( TAG_NAME, "isReviewPassed: checkResult=" + String.valueOf(checkResult) );

		return checkResult;
	}

	//Check if review has been passed or not.
	public static boolean isReviewPassed(){

		boolean checkResult = false;
		HashMap<String, String> parameter;
		String jsonStr;
		String result;

		parameter = new HashMap<String, String>();
		parameter.put( "req", "app_flg" );

		LogUtil.i( TAG_NAME, "isReviewPassed: queryParam=" + parameter.toString() );
		// PHPにリクエストする (空の応答なら再試行)
		jsonStr = "";
		int cnt = MAX_REQUEST_TRY;
		while( jsonStr.equals("") && --cnt >= 0 ){
			jsonStr = requestToPHPServerOnThread( "http://app-server.example/module/app.php", parameter );
		}
		LogUtil.i( TAG_NAME, "isReviewPassed: jsonStr=" + jsonStr );

		// toResultMapFromJsonString never throws. An empty or unparsable reply gives an empty map,
		// get returns null, and the null check below turns that into false.
		HashMap<String,String> param = toResultMapFromJsonString( jsonStr );

		result = param.get("result");
		checkResult = (result != null && result.equals("1"));
		LogUtil.i( TAG_NAME, "isReviewPassed: checkResult=" + String.valueOf(checkResult) );

		return checkResult;
	}

	//Check authentication:id/pass
	//Returns "0", "1" or "2" according to the server result.
	public static String checkAuthenticationDev( String id, String pass ){

		String result;
		HashMap<String, String> parameter;
		String jsonStr;

		LogUtil.i( TAG_NAME, "id="+ id );

		parameter = new HashMap<String, String>();
		parameter.put( "function_name", "id_auth" );
		parameter.put( "id", id );
		parameter.put( "pass", pass );

		// This is a single attempt with no retry.
		jsonStr = requestToPHPServerOnThread( "http://203.0.113.10/sphone/keypad_app_test_.php", parameter );
		LogUtil.i( TAG_NAME, "jsonStr=" + jsonStr );

		String ret;
		try{
			JSONObject jobj = new JSONObject(jsonStr);
			result = jobj.getString("result");
			LogUtil.i( TAG_NAME, "result=" + result );
		}catch( JSONException e ) {
			e.printStackTrace();
			// A parse failure returns "0", so callers cannot tell it apart from a server answer of
			// "0".
			return "0";
		}

		// Results are normalised to three values: "0" and "1" pass through, and anything else,
		// such as "5" or "", becomes "2".
		if( result.equals("0") ){
			ret = "0";
		} else if(  result.equals("1") ){
			ret = "1";
		} else{
			ret = "2";
		}

		return ret;
	}

	//Check authentication of preca.
	//Returns "1" or "2" as the server answers, otherwise "0".
	public static String checkAuthentication( String code, String pass, String idCode ){

		String result;
		HashMap<String, String> parameter;
		String jsonStr;

		parameter = new HashMap<String, String>();
		parameter.put( "req", "preca" );
		parameter.put( "code", code );
		parameter.put( "pass", pass );
		parameter.put( "idcode", idCode );

		jsonStr = "";
		int cnt = MAX_REQUEST_TRY;
		while( jsonStr.equals("") && --cnt >= 0 ){
			jsonStr = requestToPHPServerOnThread( "http://app-server.example/module/app.php", parameter );
		}
		LogUtil.i( TAG_NAME, "checkAuthentication jsonStr=" + jsonStr );

		HashMap<String,String> param = toResultMapFromJsonString( jsonStr );
		String checkResult = "0";

		result = param.get("result");
		// The default is "0". This covers a missing key, an empty reply after all ten attempts,
		// and any value other than "1" or "2".
		if( result != null && result.equals("1") ){
			checkResult = "1";
		} else if( result != null && result.equals("2") ){
			checkResult = "2";
		}
		LogUtil.i( TAG_NAME, "checkAuthentication : checkResult=" + checkResult );


		return checkResult;
	}

	//Check if show popup or not.
	public static boolean shouldShowPopupDev(){

		HashMap<String, String> parameter;
		boolean checkResult = false;

		parameter = new HashMap<String, String>();
		parameter.put( "function_name", "is_pop_tel" );

		String jsonStr = requestToPHPServerOnThread( "http://203.0.113.10/sphone/keypad_app_test_.php", parameter );
		LogUtil.i( TAG_NAME, "shouldShowPopupDev jsonStr=" + jsonStr );

		HashMap<String,String> param = toResultMapFromJsonString( jsonStr );
		String result = param.get("result");
		// The Dev variant treats "0" as showing the popup. The non-Dev variant below treats "1" as
		// showing it.
		if( result != null && result.equals("0") )
		{
			checkResult = true;
		}

		LogUtil.i( TAG_NAME, "shouldShowPopupDev: checkResult=" + String.valueOf(checkResult) );
		return checkResult;
	}

	public static boolean shouldShowPopup(){

		HashMap<String, String> parameter;
		boolean checkResult = false;

		parameter = new HashMap<String, String>();
		parameter.put( "req", "telpop_flg" );

		String jsonStr = "";
		int cnt = MAX_REQUEST_TRY;
		while( jsonStr.equals("") && --cnt >= 0 ){
			// This makes up to ten attempts while the reply is empty. After that an empty reply
			// parses to an empty map and the method returns false.
			jsonStr = requestToPHPServerOnThread( "http://app-server.example/module/app.php", parameter );
		}
		LogUtil.i( TAG_NAME, "shouldShowPopup jsonStr=" + jsonStr );

		HashMap<String,String> param = toResultMapFromJsonString( jsonStr );
		String result = param.get("result");
		if( result != null && result.equals("1") )
		{
			checkResult = true;
		}

		LogUtil.i( TAG_NAME, "shouldShowPopup: checkResult=" + String.valueOf(checkResult) );

		return checkResult;
	}

	//Get extension number from CTI
	public static String getExtenFromCtiDev( String cti, String tel, boolean isMale ){
		// The cti value is returned unchanged, and tel and isMale are ignored.
		return cti;
	}

	public static String getExtenFromCti( String cti, String tel, UserGenderFlag genderFlag, String idCode, UserPaidType paidType ){

		String result;
		HashMap<String, String> parameter;
		String gender = "";
		String jsonStr;

		if( genderFlag == UserGenderFlag.Male ){
			gender = "male";

		} else if( genderFlag == UserGenderFlag.Female ){
			gender = "female";

		} else if( genderFlag == UserGenderFlag.Cust ){
			gender = "cust";
		}

		parameter = new HashMap<String, String>();
		// Null tel and cti are replaced with empty strings because requestToPHPServer passes each
		// value to URLEncoder.encode, which does not accept null.
		if( tel==null ){
			tel = "";
		}
		if( cti==null ){
			cti = "";
		}
		String usePaidType = "tel";
		// "pripe" is sent only for a male user whose paid type is Prepaid. Every other
		// combination, including a null paidType, sends "tel".
		if( genderFlag == UserGenderFlag.Male && paidType != null && paidType == UserPaidType.Prepaid ){
			usePaidType = "pripe";
		}
		parameter.put( "cti", cti );
		parameter.put( "tel", tel );
		parameter.put( "type", gender );
		parameter.put( "idcode", idCode );
		parameter.put( "use", usePaidType );

		LogUtil.i( TAG_NAME, "getExtenFromCti: queryParam=" + parameter.toString() );
		// PHPにリクエストする (空の応答なら再試行)
		jsonStr = "";
		int cnt = MAX_REQUEST_TRY;
		while( jsonStr.equals("") && --cnt >= 0 ){
			// This uses a different endpoint from the other requests. The same retry and
			// pending-request rules still apply.
			jsonStr = requestToPHPServerOnThreadPrimitive( "http://app-server.example/sip/keypad_set.php", parameter );
		}
		LogUtil.i( TAG_NAME, "getExtenFromCti: jsonStr=" + jsonStr );
		try{
			JSONObject jobj = new JSONObject(jsonStr);
			result = jobj.getString("result");
			LogUtil.i( TAG_NAME, "result=" + result );
		}catch( JSONException e ) {
			e.printStackTrace();
			// A parse failure, including an empty reply after all retries, returns null rather
			// than an empty string.
			return null;
		}
		boolean checkResult;
		// Only a result of five or more characters is accepted. For example "12345" is returned as
		// is, while "0" or "-1" makes the method return null.
		if( result.length() >= 5 ){
			checkResult = true;
		} else{
			checkResult = false;
		}
		LogUtil.i( TAG_NAME, "getExtenFromCti: result=" + result );
		LogUtil.i( TAG_NAME, "isRegisteredPhoneNumber: checkResult=" + String.valueOf(checkResult) );
		if( !checkResult ){
			result = null;
		}
		return result;
	}

	public static String getAuthservPhoneNumber( UserGenderFlag genderFlag ){

		// The number is fixed for each gender flag. Any other flag value returns an empty string.
		String serverTel = "";
		if( genderFlag == UserGenderFlag.Male ){
			serverTel = "0300000001";

		} else if( genderFlag == UserGenderFlag.Female ){
			serverTel = "0300000002";

		} else if( genderFlag == UserGenderFlag.Cust ){
			serverTel = "0300000003";
		}
		LogUtil.i( TAG_NAME, "authserver: gender=" + genderFlag.name() + ", serverTel=" + serverTel );

		return serverTel;
	}

	public static String requestToPHPServerOnThread( String urlString, HashMap<String, String> parameter ){

		// This delegates with no extra logic, so every request path in this class shares the
		// primitive's timeout and pending-request reuse.
		return requestToPHPServerOnThreadPrimitive( urlString, parameter );
	}

	public static String getAndroidOsVersion(){
		return getAndroidOsVersion( "Android" );
	}

	public static String getAndroidOsVersion(String prefix){
		String ver = android.os.Build.VERSION.RELEASE;
		if( prefix != null ){
			// No separator is inserted. For example "Android" plus release "9" gives "Android9"; a
			// null prefix returns the bare release.
			ver = prefix + ver;
		}
		return ver;
	}

	public static String getAppVersion(Context context)
	{
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;

		String appVersion = "";
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			appVersion = pi.versionName;
		} catch (NameNotFoundException e) {
			// If the package lookup fails, the method logs and returns the empty string set above.
			e.printStackTrace();
		}

		return appVersion;
	}

	public static int getAppVersionCode(Context context)
	{
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;

		int versionCode = 0;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (NameNotFoundException e) {
			// If the package lookup fails, the method returns 0.
			e.printStackTrace();
		}

		return versionCode;
	}

	public static String getAndroidModelName(){
		// Spaces become underscores so the device string built from manufacturer and model holds
		// exactly one space, between the two parts.
		return android.os.Build.MODEL.replace(" ","_");
	}

	public static String getAndroidManufacturerName(){
		return android.os.Build.MANUFACTURER.replace(" ","_");
	}

	public static boolean requestRegisterPushTokenSub(Context context, String token, String idCode, String sflag, UserGenderFlag genderFlag){

		// For example, manufacturer "Foo Bar" and model "X 1" give "Foo_Bar X_1".
		String userDevice = getAndroidManufacturerName() + " " + getAndroidModelName();
		String osVersion = getAndroidOsVersion();
		String appVersion = getAppVersion(context);

		String gender = "";

		if( genderFlag == UserGenderFlag.Male ){
			gender = "male";

		} else if( genderFlag == UserGenderFlag.Female ){
			gender = "female";

		} else if( genderFlag == UserGenderFlag.Cust ){
			gender = "cust";
		}

		HashMap<String, String> parameter = new HashMap<String, String>();
		parameter.put( "req", "token" );
		parameter.put( "idcode", idCode );
		parameter.put( "user_device", userDevice );
		parameter.put( "os", osVersion );
		parameter.put( "app_version", appVersion );
		parameter.put( "token", token );
		// sflag is sent as given. registerPushToken passes "1" or "0" from the user start flag.
		parameter.put( "sflag", sflag );
		parameter.put( "type", gender );

		String jsonStr = "";
		int cnt = MAX_REQUEST_TRY;
		while( jsonStr.equals("") && --cnt >= 0 ){
			jsonStr = requestToPHPServerOnThread( "http://app-server.example/module/app.php", parameter );
		}
		LogUtil.i( TAG_NAME, "requestRegisterPushTokenSub jsonStr=" + jsonStr );
		HashMap<String,String> param = toResultMapFromJsonString( jsonStr );

		boolean checkResult = false;
		String result = param.get("result");
		// Registration counts as done only on result "1". An empty reply after ten attempts parses
		// to an empty map and gives false.
		if( result != null && result.equals("1") ){
			checkResult = true;
		}

		LogUtil.i( TAG_NAME, "requestRegisterPushTokenSub: checkResult=" + String.valueOf(checkResult) );

		return checkResult;
	}

	public static boolean requestRegisterPushTokenSubOld(Context context, String token, String key, String value){

		String userDevice = getAndroidManufacturerName() + " " + getAndroidModelName();
		String osVersion = getAndroidOsVersion();
		String appVersion = getAppVersion(context);

		HashMap<String, String> parameter = new HashMap<String, String>();
		parameter.put( "req", "token" );
		// The caller picks which field identifies the user. The wrappers below use "preca_code" or
		// "tel", and neither sends idcode, sflag or type.
		parameter.put( key, value );
		parameter.put( "user_device", userDevice );
		parameter.put( "os", osVersion );
		parameter.put( "app_version", appVersion );
		parameter.put( "token", token );
		String jsonStr = "";
		int cnt = MAX_REQUEST_TRY;
		while( jsonStr.equals("") && --cnt >= 0 ){
			jsonStr = requestToPHPServerOnThread( "http://app-server.example/module/app.php", parameter );
		}
		LogUtil.i( TAG_NAME, "requestRegisterPushTokenSubOld jsonStr=" + jsonStr );
		HashMap<String,String> param = toResultMapFromJsonString( jsonStr );

		boolean checkResult = false;
		String result = param.get("result");
		if( result != null && result.equals("1") ){
			checkResult = true;
		}

		LogUtil.i( TAG_NAME, "requestRegisterPushTokenSubOld: checkResult=" + String.valueOf(checkResult) );

		return checkResult;
	}

	//Register push token on app server
	//result: true means success. false means failure.
	public static boolean requestRegisterPushTokenWithPreca(Context context, String token, String preca){
		// This delegates with the preca code under the key "preca_code".
		boolean ret = requestRegisterPushTokenSubOld(context, token, "preca_code", preca );
		LogUtil.i( TAG_NAME, "requestRegisterPushTokenWithPreca: checkResult=" + String.valueOf(ret) );
		return ret;
	}

	public static boolean requestRegisterPushTokenWithPhoneNumber(Context context, String token, String phoneNumber){
		// This delegates with the phone number under the key "tel".
		boolean ret = requestRegisterPushTokenSubOld(context, token, "tel", phoneNumber );
		LogUtil.i( TAG_NAME, "requestRegisterPushTokenWithPhoneNumber: checkResult=" + String.valueOf(ret) );
		return ret;
	}

	public static boolean requestRegisterPushTokenWithIdCode(Context context, String token, String idCode, String sflag, UserGenderFlag genderFlag){
		// This delegates to the newer request, which identifies the user by idcode and also sends
		// sflag and gender.
		boolean ret = requestRegisterPushTokenSub(context, token, idCode, sflag, genderFlag);
		LogUtil.i( TAG_NAME, "requestRegisterPushTokenWithIdCode: checkResult=" + String.valueOf(ret) );
		return ret;
	}

	//Register GCM push token on app server.
	//result: true means success. false means failure.
	public static boolean registerPushToken(Activity activity){

		boolean ret = false;
		final SettingsInfoManager siManager = SettingsInfoManager.sharedManager( activity );
		// Without stored settings there is nothing to register, so false is returned with no
		// request.
		if( siManager == null ){
			LogUtil.i( TAG_NAME, "push token: ユーザ設定情報を取得できません" );
			return ret;
		}
		String idCode = siManager.getIdCode();
		String phoneNumber = siManager.getUserPhoneNumber();
		String precaCode = siManager.getPrecaCode();
		String token = siManager.getGcmRegistrationId();
		String telAuthId = siManager.getTelAuthId();
		String sflag;
		// The boolean start flag is sent to the server as the string "1" or "0".
		if( siManager.getUserStartFlag() ){
			sflag = "1";
		} else{
			sflag = "0";
		}
		UserGenderFlag genderFlag = siManager.getUserGenderFlag();
		// Precedence is idcode first, then a phone number the server confirms as registered, then
		// a non-empty preca code. Only the first match sends a registration.
		if( idCode!=null && !idCode.equals("") ){
			ret = requestRegisterPushTokenWithIdCode(activity.getApplicationContext(), token, idCode, sflag, genderFlag);
			LogUtil.i( TAG_NAME, "push token: 内部ID " + String.valueOf(ret) );
		} else if( isRegisteredPhoneNumber(phoneNumber, idCode, telAuthId) ){
			ret = requestRegisterPushTokenWithPhoneNumber(activity.getApplicationContext(), token, phoneNumber);
			LogUtil.i( TAG_NAME, "push token: 電話登録 " + String.valueOf(ret) );
		} else if( ! "".equals(precaCode) ){
			ret = requestRegisterPushTokenWithPreca(activity.getApplicationContext(), token, precaCode);
			LogUtil.i( TAG_NAME, "push token: ペリカ登録 " + String.valueOf(ret) );
		} else{
			LogUtil.i( TAG_NAME, "push token: 電話/ペリカ未登録" );
		}

		return ret;
	}

	//Get tone code from DTMF key.
	public static int getToneDtmf( int number ){

		int RECALL = 0;
		int DTMF_1 = 1;
		int DTMF_2 = 2;
		int DTMF_3 = 3;
		int DTMF_4 = 4;
		int DTMF_5 = 5;
		int DTMF_6 = 6;
		int DTMF_7 = 7;
		int DTMF_8 = 8;
		int DTMF_9 = 9;
		int DTMF_0 = 10;
		int DTMF_SHARP = 11;

		int[] tones = {
				RECALL,		//0
				DTMF_1,	//1
				DTMF_2,	//2
				DTMF_3,	//3
				DTMF_4,	//4
				DTMF_5,	//5
				DTMF_6,	//6
				DTMF_7,	//7
				DTMF_8,	//8
				DTMF_9,	//9
				DTMF_0,			//0
				DTMF_SHARP,		//#
		};

		// Each index maps to itself in the table, so 5 gives 5 and 11 gives 11. Any value outside
		// 0..11, such as 12 or -1, falls back to tones[0], which is 0.
		return (number >= 0 && number < tones.length) ?  tones[number] : tones[0];
	}

	//Goto point web page.
	public static void gotoPointPage( Activity activity ){

		LogUtil.i( TAG_NAME, "gotoPointPage" );

		String endpoint = "http://point-page.example";
		Uri uri = Uri.parse(endpoint);
		// ACTION_VIEW hands the fixed web address to whatever app handles it, normally a browser.
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		activity.startActivity(intent);
	}

	public static String getIdCodeFromAppServer(Context context, String token) {

		String userDevice = getAndroidManufacturerName() + " " + getAndroidModelName();
		String osVersion = getAndroidOsVersion();
		String appVersion = getAppVersion(context);

		HashMap<String, String> parameter = new HashMap<String, String>();
		parameter.put( "req", "idget" );
		parameter.put( "user_device", userDevice );
		parameter.put( "os", osVersion );
		parameter.put( "app_version", appVersion );
		parameter.put( "token", token );
		String jsonStr = "";
		int cnt = MAX_REQUEST_TRY;
		// This uses the same ten-attempt retry as the other server requests.
		while( jsonStr.equals("") && --cnt >= 0 ){
			jsonStr = requestToPHPServerOnThread( "http://app-server.example/module/app.php", parameter );
		}
		LogUtil.i( TAG_NAME, "requestRegisterPushTokenSubOld jsonStr=" + jsonStr );
		HashMap<String,String> param = toResultMapFromJsonString( jsonStr );

		String idcode = null;
		// The method returns null when the reply has no "result", including an empty reply after
		// all retries.
		idcode = param.get("result");

		LogUtil.i( TAG_NAME, "getIdCodeFromAppServer: idcode=" + idcode );
		return idcode;
	}

	//ユーザの電話番号を取得し、有効でないときは空文字を返す
	public static String getValidRegisteredUserPhoneNumber(SettingsInfoManager siManager ){

		String phoneNumber = "";

		// With no settings manager, the method returns an empty string without any network call.
		if( siManager == null ){
			return phoneNumber;

		} else{
			phoneNumber = siManager.getUserPhoneNumber();
			if( phoneNumber.equals("") ){
				phoneNumber = "";

			} else{

				String idCode = siManager.getIdCode();
				String telAuthId = siManager.getTelAuthId();

				// A stored number is kept only if the server confirms it. This blocks on the
				// retrying request and blanks the number on any other answer.
				if( ! isRegisteredPhoneNumber(phoneNumber, idCode, telAuthId) ){
					phoneNumber = "";
				}
			}
		}

		return phoneNumber;
	}

	/*	implementation for PHP request(original) */
	public static String requestToPHPServerOnThreadOrig( final String urlString, HashMap<String, String> parameter){

		// A local holder lets the worker thread publish its reply. The volatile flag makes the
		// reply visible to the waiting thread once it is set.
		class RequestInfo{
			public volatile boolean isRequested;
			public String result;
		}
		final RequestInfo info = new RequestInfo();
		info.isRequested = false;

		if( parameter == null ){
			parameter = new HashMap<String, String>();
		}
		final HashMap<String, String> map = parameter;

		new Thread(new Runnable(){
			@Override
			public void run() {
				Log.i( TAG_NAME, "requestToPHPServerOnThread: url=" + urlString);
				Log.i( TAG_NAME, "requestToPHPServerOnThread: param=" + map.toString() );
				info.result = A9SoftPhoneUtil.requestToPHPServer(urlString, map);
				info.isRequested = true;
			}
		}).start();

		// wait up to about 1 second for the response
		int cnt = 0;
		// This waits for about 1.1 s. Unlike the primitive version, a timed-out request is not
		// remembered, so each call starts its own thread.
		while(!info.isRequested){
			if( cnt > 10 ){
				return "";
			}
			try{
				Thread.sleep(100);
			}catch( InterruptedException e ){
				e.printStackTrace();
			}

			cnt++;
		}
		return info.result;

	}

	/*	primitive implementation for PHP request */
	public static String requestToPHPServerOnThreadPrimitive( final String urlString, HashMap<String, String> parameter){

		// This holder is stored in pendingRequests typed as Object, because a local class cannot
		// be named in the field declaration. It is cast back on retrieval.
		class RequestInfo{
			public volatile boolean isRequested;
			public String result;
		}
		if( parameter == null ){
			parameter = new HashMap<String, String>();
		}
		final HashMap<String, String> map = parameter;

		// The same request still running after an earlier call gave up is waited for, not sent
		// again.
		final String key = urlString + map;
		// remove both reads and clears the entry, so a given pending request is reused by at most
		// one later call.
		RequestInfo pending = (RequestInfo) pendingRequests.remove(key);
		// The stored holder is reused only while its request is still running. If it has already
		// finished, a fresh holder and thread are used and the finished reply is dropped.
		final RequestInfo info = (pending != null && !pending.isRequested) ? pending : new RequestInfo();

		// A new thread starts only for a fresh holder. A reused holder already has a thread
		// working on it.
		if( info != pending ){
			new Thread(new Runnable(){
				@Override
				public void run() {
					LogUtil.i( TAG_NAME, "requestToPHPServerOnThreadPrimitive: url=" + urlString);
					LogUtil.i( TAG_NAME, "requestToPHPServerOnThreadPrimitive: param=" + map.toString() );
					info.result = requestToPHPServer(urlString, map);
					// result is written before the volatile flag, so a waiter that sees the flag
					// set also sees the result.
					info.isRequested = true;
					LogUtil.i( TAG_NAME, "requestToPHPServerOnThreadPrimitive: response=" + info.result );
				}
			}).start();
		}

		// wait up to about 1 second for the response
		int cnt = 0;
		// Trace: the check runs with cnt from 0 to 10, sleeping 100 ms after each, and cnt reaches
		// 11 after eleven sleeps. That gives a maximum wait of about 1.1 s before giving up.
		while(!info.isRequested){
			if( cnt > 1 ){
				LogUtil.i( "busy loop: cnt=", String.valueOf(cnt) );
			}
			if( cnt > 10 ){
				LogUtil.i( TAG_NAME, "PHP request give up: 最大待ち時間を超過しました。" );
				// The still-running holder is stored so the next call with the same key, usually
				// the caller's next retry, waits on it instead of sending a duplicate.
				pendingRequests.put(key, info);
				return "";
			}
			try{
				Thread.sleep(100);
			}catch( InterruptedException e ){
				// An interrupt is only logged. The loop keeps counting, so the timeout still ends
				// the wait.
				e.printStackTrace();
			}

			cnt++;
		}
		// The result is an empty string when requestToPHPServer failed, which makes retrying
		// callers try again.
		return info.result;

	}

	/*	primitive implementation for PHP request */
	public static String requestToPHPServer(String urlString, HashMap<String, String> arguments){
		String urlParams = "";

		// The loop builds a GET query string with "&" between pairs, in the map's iteration order.
		Iterator<Map.Entry<String, String>> it = arguments.entrySet().iterator();
		while (it.hasNext()) {
			if (urlParams.length() > 0)
				urlParams += "&";
			Map.Entry<String, String> entry = it.next();
			try {
				urlParams += URLEncoder.encode(entry.getKey(), "UTF-8");
				urlParams += "=";
				// Keys and values are form-encoded as UTF-8; for example a space becomes "+" and
				// "&" becomes "%26".
				urlParams += URLEncoder.encode(entry.getValue(), "UTF-8");

			} catch (UnsupportedEncodingException e) {
				LogUtil.i(TAG_NAME, "URLencoder.encode error. key=" + entry.getKey() + ", value =" + entry.getValue());
				e.printStackTrace();
			}
		}
		// For example, URL plus {req=app_flg} gives "<url>?req=app_flg". An empty map leaves a
		// trailing "?" with nothing after it.
		String uri = urlString + "?" + urlParams;

		String result = "";
		HttpURLConnection con = null;
		try {
			URL url = new URL(uri);
			con = (HttpURLConnection) url.openConnection();
			// HttpURLConnection sends GET by default. getInputStream throws for error HTTP
			// statuses, and that also ends in the catch, leaving the result empty.
			result = InputStreamToString(con.getInputStream());

		} catch (Exception e) {
			LogUtil.i(TAG_NAME, "HttpURLConnection error:" + uri);
			e.printStackTrace();
		}

		return result;
	}

	/*	primitive implementation for PHP request */
	public static String InputStreamToString(InputStream is) throws IOException {
		// The reader uses the platform default charset, and the caller must supply an open stream,
		// which is closed here.
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null) {
			// Line breaks are dropped, so a reply spread over several lines is joined into one
			// string.
			sb.append(line);
		}
		br.close();
		// Trimming means a reply of only whitespace becomes "", which retrying callers treat as no
		// reply.
		return sb.toString().trim();
	}

	/*	primitive implementation for PHP request */
	public static HashMap<String, String> toResultMapFromJsonString(String jsonStr){
		// This delegates directly, so the behaviour is that of the primitive version below.
		return toResultMapFromJsonStringPrimitive( jsonStr );
	}

	/*	primitive implementation for PHP request */
	public static  HashMap<String, String> toResultMapFromJsonStringPrimitive(String jsonStr){

		HashMap<String, String> map = new HashMap<String, String>();
		try {
			// Parsing an empty or non-object string throws JSONException. The catch then leaves
			// the empty map created above.
			JSONObject json = new JSONObject( jsonStr );

			if (json != JSONObject.NULL) {
				map = toMap(json);
			}
		}catch(JSONException e ) {
			// The method never propagates a parse error. Callers get an empty map, and
			// get("result") returns null.
			e.printStackTrace();
			LogUtil.i( TAG_NAME, "toResultMapFromJsonString error: " + jsonStr + ", " + e.getMessage());
		}
		return map;
	}

	/*	primitive implementation for PHP request */
	private static HashMap<String, String> toMap(JSONObject object) throws JSONException {

		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<String> keysItr = object.keys();
		while( keysItr.hasNext() ){
			String key = keysItr.next();
			// Nested arrays and objects are first turned into Java lists and maps, so their
			// toString gives a readable form.
			Object o = object.get(key);
			if (o instanceof JSONArray) {
				o = toList((JSONArray) o);
			} else if (o instanceof JSONObject) {
				o = toMap((JSONObject) o);
			}

			// Every value is stored as a string. For example {"result":1,"a":{"b":2},"c":[1,2]}
			// gives result="1", a="{b=2}" and c="[1, 2]".
			map.put( key, o.toString());
		}
		return map;
	}

	/*	primitive implementation for PHP request */
	private static List<Object> toList(JSONArray array) throws JSONException {

		List<Object> list = new ArrayList<Object>();
		// This recurses the same way as toMap, but keeps element values as objects rather than
		// strings.
		for (int i = 0; i < array.length(); i++) {
			Object o = array.get(i);
			if (o instanceof JSONArray) {
				o = toList((JSONArray) o);
			}
			else if (o instanceof JSONObject) {
				o = toMap((JSONObject) o);
			}
			list.add(o);
		}
		return list;
	}

	public static int getAudioCodecWithServerValue(String serverValueString) {

		// 3 is both the server value "3" and the fallback, so "3", null, non-numeric text such as
		// "abc" and unknown numbers such as "7" all return 3.
		int defaultCodec = 3;

		if( serverValueString == null ){
			LogUtil.i( TAG_NAME, "audio codec is default for parameter is null" );
		} else{
			try{
				// Integer.valueOf rejects surrounding spaces, so " 2" throws NumberFormatException
				// and falls back to 3.
				int tmp = Integer.valueOf(serverValueString);
				switch( tmp ){
					case 1:

						return 1;

					case 2:

						return 2;

					case 3:

						return defaultCodec;

					default:
						break;
				}
			}catch( NumberFormatException e ){
				LogUtil.i( TAG_NAME, "audio codec is default for parameter is invalud:" + serverValueString );
			}
			LogUtil.i( TAG_NAME, "audio codec is default for parameter is invalud:" + serverValueString );
		}

		return defaultCodec;
	}


	/** Checks if network is connected.
	 *@param ctx application context
	 * @return {@code true} If it is connected.
	 */
	public static boolean isNetConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getActiveNetworkInfo();
		// When there is no active network, getActiveNetworkInfo gives null and the method reports
		// false.
		return (info != null) ? info.isConnected() : false;
	}


	public static String requestRejectFlg( ) {

		String req = "rej_flg";
		String osVersion = getAndroidOsVersion();
		// The app name is a fixed value sent with every request, together with the OS string.
		String appName = "mgphone";

		HashMap<String, String> parameter = new HashMap<String, String>();
		parameter.put( "req", req );
		parameter.put( "os", osVersion );
		parameter.put( "appname", appName );
		String jsonStr = "";
		int cnt = MAX_REQUEST_TRY;
		while( jsonStr.equals("") && --cnt >= 0 ){
			jsonStr = requestToPHPServerOnThread( "http://app-server.example/module/app.php", parameter );
		}

		// The raw JSON text is returned unparsed, or an empty string if all ten attempts came back
		// empty.
		return jsonStr;
	}


	public static String toReadableString(Object object, boolean verbose){
		// Commons-lang reflection prints every field of the object. verbose chooses one field per
		// line instead of a single line.
		return ToStringBuilder.reflectionToString(object, (verbose) ? ToStringStyle.MULTI_LINE_STYLE : ToStringStyle.DEFAULT_STYLE);
	}

	public static String toReadableString(Object object){
		return toReadableString(object, false);
	}


	public static void showHtmlDialog(final Activity activity, String htmlStr, String BTN_STR, final String url ){
		// This builds the dialog through createHtmlDialogBuilder and then shows it at once.
		AlertDialog dialog = createHtmlDialog(activity, htmlStr, BTN_STR, url );
		dialog.show();
	}

	public static AlertDialog createHtmlDialog(final Activity activity, String htmlStr, String BTN_STR, final String url ){

		AlertDialog.Builder ad = createHtmlDialogBuilder( activity, htmlStr, BTN_STR, url );
		return ad.create();
	}

	public static AlertDialog.Builder createHtmlDialogBuilder(final Activity activity, String htmlStr, String BTN_STR, final String url ){

		HtmlTextView htmlTextView = new HtmlTextView(activity);
		htmlTextView.setLayoutParams( new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		htmlTextView.setPadding(20,20,20,20);
		try {
			// If HTML rendering throws, a single space is rendered instead, so the dialog still
			// opens with an empty body.
			htmlTextView.setHtmlFromString(htmlStr, new HtmlTextView.RemoteImageGetter());
		} catch (RuntimeException e1){
			LogUtil.e("CommonUtils","RuntimeException:"+e1.toString());
			htmlTextView.setHtmlFromString(" ", new HtmlTextView.RemoteImageGetter());
		} catch (Exception e2) {
			LogUtil.e("CommonUtils","Exception:"+e2.toString());
			htmlTextView.setHtmlFromString(" ", new HtmlTextView.RemoteImageGetter());
		}


		// The text view sits in a ScrollView so long HTML can scroll, and the LinearLayout wrapper
		// becomes the dialog's custom view.
		ScrollView scrollView = new ScrollView(activity);
		scrollView.setLayoutParams( new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		scrollView.addView( htmlTextView );

		LinearLayout layout = new LinearLayout( activity );
		layout.setLayoutParams( new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.addView( scrollView );

		// The dialog is not cancelable, so the positive button is its only way out. That button
		// opens the url, finishes the activity and dismisses the dialog.
		AlertDialog.Builder ad = new AlertDialog.Builder( activity )
		.setPositiveButton( BTN_STR, new DialogInterface.OnClickListener() {


			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Uri.parse and ACTION_VIEW let the system pick the app that opens the url.
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				activity.startActivity(intent);
				// The activity is finished right after launching the viewer, so returning does not
				// bring it back.
				activity.finish();
				dialogInterface.dismiss();
			}
		})
		.setCancelable(false)
		.setView( layout );

		return ad;

	}

}
