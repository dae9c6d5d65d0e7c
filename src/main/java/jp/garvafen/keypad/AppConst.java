/*
 * Compile-time constants for the app: build switches, default SIP connection values, key names for
 * stored settings, phone numbers used for authentication, and server URLs. Each URL is chosen
 * between a development and a production address by IS_USE_DEV_SERVER. Because these are static
 * final primitives and strings, every choice is fixed when the code is compiled.
 */
package jp.garvafen.keypad;

import android.Manifest;

public class AppConst {

	/**
	 * Also sets the splash duration below: false gives 1000 ms, true gives 200 ms.
	 */
	public static final boolean IS_DEBUG = false;

	/**
	 * Every ternary URL below picks its development address when this is true. With false, the
	 * production address is used.
	 */
	public static final boolean IS_USE_DEV_SERVER = false;

	public static final boolean IS_USE_ORIG_JSON = false;

	public static final boolean IS_USE_ORIG_TAB_REPLACE = false;

	/**
	 * Appending false leaves the result equal to IS_USE_DEV_SERVER, so it is currently false.
	 */
	public static final boolean IS_SECRET_SETTING = IS_USE_DEV_SERVER || false;

	public static final int DISPLAY_SPLASH_SCREEN_MSEC = (IS_DEBUG ? 200 : 1000); 

	public static final String LOG_APP_NAME = "MG-PHONE";

	public static final String APP_DUMMY_SIP_SERV_ADDR		=		"203.0.113.10";

	public static final boolean APP_DUMMY_SIP_USE_TCP = false;

	/**
	 * 5060 is the standard SIP port.
	 */
	public static final int APP_DUMMY_SIP_SERV_PORT = 5060;
	public static final int APP_WEB_SIP_SERV_PORT = 5060;
	public static final String APP_DUMMY_SIP_PASS			=		"YOUR_SIP_PASSWORD";

	public static final String USE_PAID_TYPE_TEL = "tel";
	public static final String USE_PAID_TYPE_PRIPE = "pripe";

	/**
	 * Each string is the storage key itself. Changing a value leaves settings already saved under
	 * the old key unreadable.
	 */
	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_GCM_SENDER_ID	=	"userGcmSenderId";
	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_GCM_REGISTRATION_ID	=	"userGcmRegistrationId";
	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_USE_SPEAKER	=	"settingsInfoUseSpeaker";
	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_FORCE_AUDIO_VOLUME	=	"userForceAudioVolume";
	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_AUDIO_VOLUME	=	"settingsInfoAudioVolume";
	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_EXTEN	=	"settingsInfoExtenForDTMF";
	public static final String KEY_OF_USERDEFAULTS_USER_DTMF_TYPE = "userDtmfType";
	public static final String KEY_OF_USERDEFAULTS_USER_CODEC_TYPE = "userCodecType";
	public static final String KEY_OF_USERDEFAULTS_USER_USERNAME = "userUsername";
	public static final String KEY_OF_USERDEFAULTS_USER_PASS = "userPass";
	public static final String KEY_OF_USERDEFAULTS_USER_SERV_ADDR = "userServAddr";
	public static final String KEY_OF_USERDEFAULTS_USER_SERV_PORT = "userServPort";
	public static final String KEY_OF_USERDEFAULTS_USER_USE_TCP = "userUseTCP";
	public static final String KEY_OF_USERDEFAULTS_USER_USE_ORIGINAL_SERVER = "userUseOriginalServer";

	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_BADGE_NUM	=	"settingsInfoBadgeNum";

	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_IS_FIRST_LAUNCH = "firstLaunch";

	//	ユーザーID（変わらないのでアプリ内に保存）
	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_IDCODE	=	"userIdCode";
	//	プリカユーザーコード（変わらないのでアプリ内に保存）
	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_PRECA_CODE	=	"userPrecaCode";
	//	アプリのバージョンコード（変わらないのでアプリ内に保存）
	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_APP_VERSION_CODE	=	"userAppVersionCode";
	//	ユーザーのタイプをアプリ内に保存
	public static final String KEY_OF_USER_PAID_TYPE = "userPaidType";
	/**
	 * Declared next to KEY_OF_USER_PAID_TYPE, the key it is stored under.
	 */
	public static enum UserPaidType { Tel, Prepaid };

	//	ユーザーの性別をアプリ内に保存（NotAuthenticated:0,Male:1, Female:2, Cust:3）
	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_GENDER_FLAG	=	"userGenderFlag";
	/**
	 * The declaration order matches the 0 to 3 codes listed above. Add new values at the end so
	 * that ordinal() keeps matching those codes.
	 */
	public static enum UserGenderFlag { NotAuthenticated, Male, Female, Cust };

	//	ユーザーの認証IDをアプリ内に保存
	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_TEL_AUTH_FLAG	=	"userTelAuthFlag";
	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_TEL_AUTH_ID	=	"userTelAuthId";

	//	ユーザーの電話番号をアプリ内に保存
	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_USER_PHONE_NUMBER	=	"userPhoneNumber";

	//	認証画面から飛べるnotify先の電話番号をアプリ内に保存
	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_NOTIFY_PHONE_NUMBER = "nofityPhoneNumber";
	
	//	電話認証などでパッケージ名からアプリを呼んだ場合か(Web)
	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_LAUNCH_FROM_NOTIFICATION_FLAG	=	"userLaunchFromNotificationFlag";

	//	通知を受け取った直後の画面を表示したか？いくつかの条件を満たすと表示する（NO:0, YES:1）
	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_NO_DISPLAY_REGISTER_POPUP	=	"userNoDisplayRegisterPopup";	//	アプリ起動＋ユーザー登録なし時に表示するポップアップ
	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_NO_DISPLAY_NON_NOTIFICATION_POPUP	=	"userNoDisplayNonNotificationPopup";	//	通知なしに起動した時に表示するポップアップ

	//	ユーザーがSIMカードを変えたかどうかをアプリ内に保存
	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_SIM_CHECK = "userSimCheck";

	//	ユーザーがカスタマイズのモードで再起動したかをアプリ内に保存
	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_START_FLAG =	"userStartFlag";

	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_API_DB_VERSIONS = "apiDbVersions";

	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_SKIP_POPUP = "userSkipPopup";

	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_CALL_HISTORY_2ROWS = "userCallHistory2Rows";

	public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_DUMMY_BACK_GROUND = "userDummyBackGround";

	public static final String KEY_OF_USERDEFAULTS_VIEWING_INFO_EXTEN = "viewingInfoExten";
	public static final String KEY_OF_USERDEFAULTS_VIEWING_INFO_GENDER = "viewingInfoGender";
	public static final String KEY_OF_USERDEFAULTS_VIEWING_INFO_CORNER_TYPE = "viewingInfoCornerType";

	public static final String KEY_OF_IS_CHANGED_PAID_TYPE = "isChangedPaidType";

	/**
	 * One number per user mode (male, female, customize), plus a development number; the
	 * development number is one digit longer than the others.
	 */
	public static final String      PHONE_NUMBER_FOR_AUTHENTICATION_MALE = "0300000001";
	public static final String      PHONE_NUMBER_FOR_AUTHENTICATION_FEMALE= "0300000002";
	public static final String      PHONE_NUMBER_FOR_AUTHENTICATION_CUST = "0300000003";
	public static final String      PHONE_NUMBER_FOR_AUTHENTICATION_DEV = "09000000000";


	/**
	 * Worked through as hours, so a notification counts as new for one day.
	 */
	public static final int NOTIFICATION_IS_NEW_DURATION_IN_HOUR = 24;
	public static final int MAX_CALL_HISTORY_ITEMS = 20;	//	通話履歴の最大件数

	public static final String LAUNCH_FROM_WEB     =     "webCall"; // 携帯電話のcallFlagが立っている時
	public static final String LAUNCH_FROM_PROGRAM =     "programCall"; // プログラムからのcallFlagが立っている時

	/**
	 * Requested together as a group; on Android 6 and later these are runtime permissions that the
	 * user must grant.
	 */
	public static final String[] REQUEST_PERMISSIONS_LIST_FOR_VIDEO_TALK = {Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};

	public static final String URL_TEL_AUTHENTICATION_SERVER_ENDPOINT = AppConst.IS_USE_DEV_SERVER ? "http://dev-auth.example/xauthentication/module/app.php" : "http://sip.voice-service.example/"+"module/app.php";

	public static final String URL_SIP_EXTEN_PUBLISH_SERVER_ENDPOINT =	AppConst.IS_USE_DEV_SERVER ? "http://192.168.10.9/keypad/keypad_set.php" : "http://sip.voice-service.example/"+"mgisip/keypad_set.php";

	public static final String URL_AUTHENTICATION_SERVER_ENDPOINT_DEV = "http://203.0.113.10/sphone/keypad_app_test_.php";

	public static final String URL_SIP_SERVER_SEND_DTMF_DEV = "http://203.0.113.10/sphone/.tmp_dev/sip_dtmf.php";

	public static final String URL_SIP_SERVER_SEND_DTMF =	AppConst.IS_USE_DEV_SERVER ? "http://dev-auth.example/xauthentication/sip_dtmf.php" : "http://sip.voice-service.example/"+"mgisip/sip_dtmf.php";
	public static final String URL_SIP_SERVER_SEND_PING =	AppConst.IS_USE_DEV_SERVER ? "http://dev-auth.example/xauthentication/sip_ping.php" : "http://sip.voice-service.example/"+"mgisip/sip_ping.php";

	public static final String URL_POINT_SERVER_ENDPOINT_DEV = "http://www.yahoo.co.jp";
	public static final String URL_POINT_SERVER_ENDPOINT =	AppConst.IS_USE_DEV_SERVER ? URL_POINT_SERVER_ENDPOINT_DEV : "http://points.example";
	/**
	 * A base address ending in a slash, for appending API paths.
	 */
	public static final String URL_APP_API =					AppConst.IS_USE_DEV_SERVER ? "http://dev-auth.example/xauthentication/" : "http://sip.voice-service.example/";
	public static final String URL_APP_ENDPOINT =			AppConst.IS_USE_DEV_SERVER ? "http://dev-auth.example/xauthentication/module/app.php" : "http://sip.voice-service.example/"+"/module/app.php";
	public static final String URL_PRIVACY_POLICY =		AppConst.IS_USE_DEV_SERVER ? "http://dev-web.example/keypad/privacy/" : "http://privacy-info.example/praivacy/";

	public static final String PACKAGE_NAME = "jp.garvafen.keypadapp";

	public static enum IntentKey
	{
		EXPLICIT_TERMINATATION_FLAG,
		EXPLICIT_TERMINATATION_MESSAGE_STRING,
		PHONE_CALL_FLAG,
		PHONE_CALL_NUMBER_STRING,
		LAUNCH_FROM_WEB_FLAG,
		LAUNCH_ON_FEMALE_MODE_FLAG,
		LAUNCH_ON_CUST_MODE_FLAG,
		LAUNCH_FROM_NOTIFIICATION_FLAG,
		NO_SPLASH_SCREEN_FLAG,
		SHOW_BACK_BUTTON,
	}

}
