/*
 * Keeps the app's user settings in one process-wide object and mirrors each one into the default
 * SharedPreferences as text. sharedManager builds the instance once and reads every key with a
 * fallback default. Later calls return the same object, whose fields then serve as the cache. Each
 * setter updates its field and then writes the matching key, mostly with apply and for a few
 * identity values with commit. Volume and speaker setters also push their values to SipService.
 * The API DB version numbers are kept as one Gson-serialized entity that the per-table setters
 * change in place and save again whole.
 */
package jp.garvafen.keypad;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.garvafen.keypad.common.data.ApiDbVersionsEntity;
import jp.garvafen.keypad.corneractivity.TableCustDao;
import jp.garvafen.keypad.corneractivity.TableFemaleDao;
import jp.garvafen.keypad.corneractivity.TableMaleDao;

/**
 * Reach this class through sharedManager. The public constructor only stores a context and leaves
 * every setting at its Java default (null, false, 0), so an object built directly has nothing
 * loaded from preferences.
 */
public class SettingsInfoManager {

    /**
     * Tag passed to every LogUtil call in this class.
     */
    private static final String TAG_NAME = "SettingsInfoManager";

    // 最大音量 [dB]
    private static final int MAX_AUDIO_DB = 15;

    // 最小音量 [dB]
    private static final int MIN_AUDIO_DB = -60;

    // シークバーの初期値（0dB に相当）
    private static final int DEFAULT_AUDIO_SEEK_BAR_VALUE = 5;

    /**
     * Created lazily by sharedManager and never replaced, so the Context passed by the first
     * caller is the one every later preference write and DAO construction uses.
     */
    private static SettingsInfoManager instance = null;
    /**
     * Used for every SharedPreferences lookup and for building the table DAOs in
     * fixApiDbVersionForIrregularSituation.
     */
    private Context currentContext;

    private String userPhoneNumber;
    private boolean isNotifyPhoneNumber;
    private boolean isSpeaker;
    /**
     * Holds the seek bar position, not decibels. Conversion to dB happens only in chgVolume, at
     * the moment the value is applied.
     */
    private int audioVolume;
    /**
     * Cached unread badge count. getBadgeNum reloads it from preferences, and setBadgeNum
     * increments or clears it.
     */
    private int badgeNum;
    private boolean isStartFlag;
    /**
     * Held only in memory and never written to preferences, so it starts false in every new
     * process. setUserPaidType raises it and setIsChangedPaidType lowers it.
     */
    private boolean isChangedPaidType;
    private boolean isFirstLaunch;
    private boolean isDummyBackGround;
    private AppConst.UserGenderFlag userGenderFlag;
    private AppConst.UserPaidType userPaidType;
    private String precaCode;
    private String exten;
    private String appVersionCode;
    private String gcmRegistrationId;
    private String gcmSenderId;
    private boolean isSkipPopup;
    private boolean isNoDisplayRegisterPopup;
    private boolean isNoDisplayNonNotificationPopup;
    private String idCode;
    private String telAuthId;
    private boolean isTelAuthenticated;
    private boolean isLaunchFromNotificationFlag;
    private boolean isCallHistory2Rows; // 通話履歴の2行表示設定
    private boolean isSimCheck; // SIM チェックを行うか
    private boolean isForceAudioVolume; // 端末の音量を強制的に設定するか
    /**
     * Non-null after sharedManager finishes, because an empty entity stands in when nothing usable
     * is stored. It is persisted as JSON under the key "apiDbVersions".
     */
    private ApiDbVersionsEntity apiDbVersions;

    public SettingsInfoManager(Context context){
        currentContext = context;
    }

    /**
     * Synchronized so that two threads calling it first at the same time cannot build two
     * instances. Settings are read from preferences only on the first call. Later calls ignore
     * their context argument and return the cached fields, so values written to these keys by
     * other code are not seen, except the badge count, which getBadgeNum rereads.
     */
    public synchronized static SettingsInfoManager sharedManager(Context context) {
        if (instance == null) {
            instance = new SettingsInfoManager(context);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            instance.userPhoneNumber = sp.getString("userPhoneNumber", "");
            // The key is spelled "nofityPhoneNumber", and setIsNotifyPhoneNumber writes the same
            // spelling, so both places must change together. When the key is absent the default is
            // "true", so notification is on until it is turned off.
            String notifyPhoneNumber = sp.getString("nofityPhoneNumber", "true");
            // Boolean.valueOf(String) gives true only for "true" in any letter case. Any other
            // stored text, including null, reads as false.
            instance.isNotifyPhoneNumber = Boolean.valueOf(notifyPhoneNumber);
            // Integer.valueOf throws NumberFormatException if the stored text is not an integer,
            // which aborts loading. The default of 5 is the seek bar position that
            // convertSeekBarValueToAudioDb maps to 0 dB.
            int progress = Integer.valueOf(sp.getString("settingsInfoAudioVolume", String.valueOf(DEFAULT_AUDIO_SEEK_BAR_VALUE)));
            instance.audioVolume = progress;
            // Same parse rule as the volume. A missing key starts the badge count at 0.
            int badge = Integer.valueOf(sp.getString("settingsInfoBadgeNum", "0"));
            instance.badgeNum = badge;
            String useSpeakerStr = sp.getString("settingsInfoUseSpeaker", "false");
            instance.isSpeaker = Boolean.valueOf(useSpeakerStr);
            String userStartFlagStr = sp.getString("userStartFlag", "false");
            instance.isStartFlag = Boolean.valueOf(userStartFlagStr);
            String firstStartFlagStr = sp.getString("firstLaunch", "true");
            instance.isFirstLaunch = Boolean.valueOf(firstStartFlagStr);
            String userPaidTypeStr = sp.getString("userPaidType", String.valueOf(AppConst.UserPaidType.Tel));
            // The stored text must exactly match a constant name, otherwise valueOf throws
            // IllegalArgumentException. The text comes from String.valueOf(enum) in
            // setUserPaidType, so the round trip depends on that text matching the name. A missing
            // key gives Tel.
            instance.userPaidType = AppConst.UserPaidType.valueOf(userPaidTypeStr);
            String dummyBackGroundStr = sp.getString("userDummyBackGround", "false");
            instance.isDummyBackGround = Boolean.valueOf(dummyBackGroundStr);
            String UserGenderFlagStr = sp.getString("userGenderFlag", String.valueOf(AppConst.UserGenderFlag.NotAuthenticated));
            // Same round-trip rule as the paid type. A missing key gives NotAuthenticated.
            instance.userGenderFlag = AppConst.UserGenderFlag.valueOf(UserGenderFlagStr);
            instance.precaCode= sp.getString("userPrecaCode", "");
            instance.exten= sp.getString("settingsInfoExtenForDTMF", "");
            // The version code is kept as text, with "0" when it has never been set.
            instance.appVersionCode= sp.getString("userAppVersionCode", "0");
            instance.gcmRegistrationId= sp.getString("userGcmRegistrationId", "");
            instance.gcmSenderId= sp.getString("userGcmSenderId", "");
            String skipPopupStr = sp.getString("userSkipPopup", "false");
            try {
                instance.isSkipPopup = Boolean.valueOf(skipPopupStr);
            } catch(Exception e) {
                instance.isSkipPopup = false;
            }
            String noDisplayRegisterPopupStr = sp.getString("userNoDisplayRegisterPopup", "false");
            try {
                instance.isNoDisplayRegisterPopup = Boolean.valueOf(noDisplayRegisterPopupStr);
            } catch(Exception e) {
                instance.isNoDisplayRegisterPopup = false;
            }
            String noDisplayNonNotificationPopupStr = sp.getString("userNoDisplayNonNotificationPopup", "false");
            try {
                instance.isNoDisplayNonNotificationPopup = Boolean.valueOf(noDisplayNonNotificationPopupStr);
            } catch(Exception e) {
                instance.isNoDisplayNonNotificationPopup = false;
            }
            instance.idCode= sp.getString("userIdCode", "");
            instance.telAuthId= sp.getString("userTelAuthId", "");
            String isTelAuthenticatedStr = sp.getString("userTelAuthFlag", "false");
            try {
                instance.isTelAuthenticated = Boolean.valueOf(isTelAuthenticatedStr);
            } catch(Exception e) {
                instance.isTelAuthenticated = false;
            }
            String isLaunchFromNotificationFlagStr = sp.getString("userLaunchFromNotificationFlag", "false");
            try {
                instance.isLaunchFromNotificationFlag = Boolean.valueOf(isLaunchFromNotificationFlagStr);
            } catch(Exception e) {
                instance.isLaunchFromNotificationFlag = false;
            }

            String userCallHistory2RowsStr = sp.getString("userCallHistory2Rows", "false");
            instance.isCallHistory2Rows = Boolean.valueOf(userCallHistory2RowsStr);

            // SIM checking and forced volume default to on, unlike most flags here, which default
            // to off.
            String userSimCheckStr = sp.getString("userSimCheck", "true");
            instance.isSimCheck = Boolean.valueOf(userSimCheckStr);

            String userForceAudioVolumeStr = sp.getString("userForceAudioVolume", "true");
            instance.isForceAudioVolume = Boolean.valueOf(userForceAudioVolumeStr);

            // A null default separates "never saved" from a saved value, so Gson is skipped when
            // nothing is stored.
            String apiDbVersionsJsonStr = sp.getString("apiDbVersions", null);
            // Starts with an empty entity so the field stays usable when the key is missing. When
            // the JSON is malformed, the JsonSyntaxException is logged and the empty entity is
            // kept.
            ApiDbVersionsEntity apiDbVersionsEntity = new ApiDbVersionsEntity();
            if(apiDbVersionsJsonStr != null) {
                try {
                    apiDbVersionsEntity = new Gson().fromJson(apiDbVersionsJsonStr, ApiDbVersionsEntity.class);
                } catch (JsonSyntaxException e) {
                    LogUtil.w(TAG_NAME, "fromJson apiDbVersions error: " + e);
                }
            }
            instance.apiDbVersions = apiDbVersionsEntity;
        }
        return instance;
    }

    /**
     * 保存済みの音量を再適用する
     */
    public void setAudioVolumeLastValue() {
        // Applies the cached seek bar position again through chgVolume without writing
        // preferences, since the stored value is unchanged.
        LogUtil.i(TAG_NAME, "audioVolume:" + audioVolume);
        chgVolume(audioVolume);
    }

    //------ setter / getter -----

    public void setUserPhoneNumber(String userPhoneNumber) {
        this.userPhoneNumber = userPhoneNumber;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        // commit writes synchronously and returns only after the write finishes. Most other
        // setters use apply, which writes in the background.
        sp.edit().putString("userPhoneNumber", userPhoneNumber).commit();
        LogUtil.i(TAG_NAME, "set: phone number=" + userPhoneNumber);
    }

    public String getUserPhoneNumber() {
        LogUtil.i(TAG_NAME, "phone number=" + this.userPhoneNumber);
        return userPhoneNumber;
    }

    public void setIsNotifyPhoneNumber(boolean isNotifyPhoneNumber) {
        // The field is updated before the asynchronous write, so reads through this object see the
        // new value at once, even before the write reaches storage.
        this.isNotifyPhoneNumber = isNotifyPhoneNumber;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        sp.edit().putString("nofityPhoneNumber", String.valueOf(isNotifyPhoneNumber)).apply();
        LogUtil.i(TAG_NAME, "set: notify phone number=" + String.valueOf(isNotifyPhoneNumber));
    }

    public boolean isNotifyPhoneNumber() {
        return isNotifyPhoneNumber;
    }

    public void setIsFirstLaunch(boolean isFirstLaunch) {
        this.isFirstLaunch = isFirstLaunch;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        // Writes from the field just assigned, so the stored text and the cached value always
        // agree.
        sp.edit().putString("firstLaunch", String.valueOf(this.isFirstLaunch)).apply();
    }

    public boolean isFirstLaunch() {
        return isFirstLaunch;
    }

    public boolean isSpeaker() {
        return isSpeaker;
    }

    /**
     * The speaker is switched on SipService only while SipService.isTalking reports a call.
     * Otherwise the choice is only cached and stored, and this method does not apply it to any
     * later call. Both branches pass the same boolean as isSpeaker.
     */
    public void setSpeaker(boolean isSpeaker) {
        this.isSpeaker = isSpeaker;
        LogUtil.i(TAG_NAME, "isSpeaker is " + isSpeaker);
        //会話中だったら、スピーカー設定変更
        if (SipService.isTalking()) {
            if (isSpeaker) {
                SipService.setSpeaker(true, currentContext);
            } else {
                SipService.setSpeaker(false, currentContext);
            }
        }

        //設定ファイルの値設定
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        sp.edit().putString("settingsInfoUseSpeaker", String.valueOf(isSpeaker)).apply();
    }

    public int getAudioVolume() {
        return audioVolume;
    }

    /**
     * Applies the volume to SipService before saving it. The argument is a seek bar position, so 0
     * mutes, and for example 7 becomes (7-5)*3 = 6 dB.
     */
    public void setAudioVolume(int audioVolume) {
        //実際に音量を変化させる
        this.audioVolume = audioVolume;
        chgVolume(audioVolume);

        //設定ファイルの値設定
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        sp.edit().putString("settingsInfoAudioVolume", String.valueOf(audioVolume)).apply();
        LogUtil.i(TAG_NAME, "set: audio volume=" + String.valueOf(audioVolume));
    }

    /**
     * Rereads the stored count on every call and overwrites the cached badgeNum, so later
     * increments start from the stored value. Throws NumberFormatException if the stored text is
     * not an integer.
     */
    public int getBadgeNum() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        String badgeString = sp.getString("settingsInfoBadgeNum", "0");
        badgeNum = Integer.valueOf(badgeString);
        LogUtil.i(TAG_NAME, "get: badge num=" + String.valueOf(badgeNum));
        return badgeNum;
    }

    /**
     * Passing false increments the cached count and saves it, for example 2 becomes 3 and is
     * stored as "3". Passing true resets it to 0. The increment starts from the cache, so a stored
     * count changed elsewhere since the last getBadgeNum is overwritten.
     */
    public void setBadgeNum(boolean read) {

        if (!read) {
            //バッジ数を加算
            badgeNum ++;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
            sp.edit().putString("settingsInfoBadgeNum", String.valueOf(badgeNum)).apply();
            LogUtil.i(TAG_NAME, "set: badge num=" + String.valueOf(badgeNum));
        } else {
            //バッジ数をリセット（0）
            badgeNum = 0;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
            sp.edit().putString("settingsInfoBadgeNum", "0").apply();
            LogUtil.i(TAG_NAME, "set: badge num=" + String.valueOf(badgeNum));
        }
    }

    public boolean getUserStartFlag() {
        LogUtil.i(TAG_NAME, "startFlag=" + String.valueOf(this.isStartFlag));
        return this.isStartFlag;
    }

    public void setUserStartFlag(boolean isStartFlag) {
        this.isStartFlag = isStartFlag;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        sp.edit().putString("userStartFlag", String.valueOf(isStartFlag)).apply();
        LogUtil.i(TAG_NAME, "set: start flag=" + String.valueOf(isStartFlag));
    }

    public boolean isDummyBackGround() {
        LogUtil.i(TAG_NAME, "DummyBackGround=" + String.valueOf(this.isDummyBackGround));
        return isDummyBackGround;
    }

    public void setDummyBackGround(boolean isDummyBackGround) {
        this.isDummyBackGround = isDummyBackGround;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        sp.edit().putString("userDummyBackGround", String.valueOf(isDummyBackGround)).apply();
        LogUtil.i(TAG_NAME, "set: DummyBackGround=" + String.valueOf(isDummyBackGround));
    }

    public AppConst.UserPaidType getUserPaidType() {
        LogUtil.i(TAG_NAME, "get UserPaidType=" + this.userPaidType);
        return this.userPaidType;
    }

    public void setUserPaidType(AppConst.UserPaidType userPaidType) {
        this.userPaidType = userPaidType;
        // The change flag is raised on every call, even when the type is the same as before, and
        // stays raised until setIsChangedPaidType(false).
        this.isChangedPaidType = true;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        sp.edit().putString("userPaidType", String.valueOf(userPaidType)).apply();
        LogUtil.i(TAG_NAME, "set: UserPaidType =" + userPaidType);
    }

    /**
     * Reports whether setUserPaidType has been called since the flag was last cleared in this
     * process.
     */
    public boolean getIsChangedPaidType() {return isChangedPaidType;}

    public void setIsChangedPaidType(boolean flg) {
        isChangedPaidType =flg;
    }

    public AppConst.UserGenderFlag getUserGenderFlag() {
        return this.userGenderFlag;
    }

    public void setUserGenderFlag(AppConst.UserGenderFlag userGenderFlag) {
        this.userGenderFlag = userGenderFlag;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        sp.edit().putString("userGenderFlag", String.valueOf(userGenderFlag)).apply();
        LogUtil.i(TAG_NAME, "set: gender flag=" + userGenderFlag);
    }

    public String getPrecaCode() {
        // The value itself is left out of the log, and the other identity getters and setters
        // below do the same.
        LogUtil.i(TAG_NAME, "precaCode=***");
        return this.precaCode;
    }

    public void setPrecaCode(String precaCode) {
        this.precaCode = precaCode;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        sp.edit().putString("userPrecaCode", precaCode).apply();
        LogUtil.i(TAG_NAME, "set: precaCode=***");
    }

    public String getExten() {
        LogUtil.i(TAG_NAME, "exten=" + this.exten);
        return this.exten;
    }

    public void setExten(String exten) {
        this.exten = exten;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        sp.edit().putString("settingsInfoExtenForDTMF", exten).apply();
        LogUtil.i(TAG_NAME, "set: exten=" + exten);
    }

    public String getAppVersionCode() {
        LogUtil.i(TAG_NAME, "app version code=" + this.appVersionCode);
        return this.appVersionCode;
    }

    public void setAppVersionCode(String appVersionCode) {
        this.appVersionCode = appVersionCode;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        sp.edit().putString("userAppVersionCode", appVersionCode).apply();
        LogUtil.i(TAG_NAME, "set: app version code=" + appVersionCode);
    }

    public String getGcmRegistrationId() {
        LogUtil.i(TAG_NAME, "gcm registration id=***");
        return this.gcmRegistrationId;
    }

    public void setGcmRegistrationId(String gcmRegistrationId) {
        this.gcmRegistrationId = gcmRegistrationId;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        // Written with commit, like the phone number, ID code and tel auth ID, so the value is on
        // storage when this method returns.
        sp.edit().putString("userGcmRegistrationId", gcmRegistrationId).commit();
        LogUtil.i(TAG_NAME, "set: gcm registraion id=***");
    }

    public String getGcmSenderId() {
        LogUtil.i(TAG_NAME, "gcm sender id (project id)=" + this.gcmSenderId);
        // The sender ID is logged in full, unlike the registration ID.
        return this.gcmSenderId;
    }

    public void setGcmSenderId(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        sp.edit().putString("userGcmSenderId", gcmSenderId).commit();
        LogUtil.i(TAG_NAME, "set: gcm sender id (project id)=" + gcmSenderId);
    }

    public boolean isSkipPopup() {
        LogUtil.i(TAG_NAME, "skipPopup=" + String.valueOf(this.isSkipPopup));
        return isSkipPopup;
    }

    /**
     * Writes the same text form that sharedManager parses back with Boolean.valueOf, so "true" or
     * "false" round-trips.
     */
    public void setSkipPopup(boolean isSkipPopup) {
        this.isSkipPopup = isSkipPopup;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        sp.edit().putString("userSkipPopup", String.valueOf(isSkipPopup)).apply();
        LogUtil.i(TAG_NAME, "set: skipPopup=" + String.valueOf(isSkipPopup));
    }

    public boolean isNoDisplayRegisterPopup() {
        LogUtil.i(TAG_NAME, "noDisplayRegisterPopup=" + String.valueOf(this.isNoDisplayRegisterPopup));
        return isNoDisplayRegisterPopup;
    }

    public void setNoDisplayRegisterPopup(boolean isNoDisplayRegisterPopup) {
        this.isNoDisplayRegisterPopup = isNoDisplayRegisterPopup;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        sp.edit().putString("userNoDisplayRegisterPopup", String.valueOf(isNoDisplayRegisterPopup)).apply();
        LogUtil.i(TAG_NAME, "set: noDisplayRegisterPopup=" + String.valueOf(isNoDisplayRegisterPopup));
    }

    public boolean isNoDisplayNonNotificationPopup() {
        LogUtil.i(TAG_NAME, "noDisplayNonNotificationPopup=" + String.valueOf(this.isNoDisplayNonNotificationPopup));
        return isNoDisplayNonNotificationPopup;
    }

    public void setNoDisplayNonNotificationPopup(boolean isNoDisplayNonNotificationPopup) {
        this.isNoDisplayNonNotificationPopup = isNoDisplayNonNotificationPopup;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        sp.edit().putString("userNoDisplayNonNotificationPopup", String.valueOf(isNoDisplayNonNotificationPopup)).apply();
        LogUtil.i(TAG_NAME, "set: noDisplayNonNotificationPopup=" + String.valueOf(isNoDisplayNonNotificationPopup));
    }

    public String getIdCode() {
        LogUtil.i(TAG_NAME, "idCode=***");
        return this.idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        // Synchronous commit, as with the other identity values.
        sp.edit().putString("userIdCode", idCode).commit();
        LogUtil.i(TAG_NAME, "set: idCode=***");
    }

    public String getTelAuthId() {
        LogUtil.i(TAG_NAME, "telAuthId=***");
        return this.telAuthId;
    }

    public void setTelAuthId(String telAuthId) {
        this.telAuthId = telAuthId;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        sp.edit().putString("userTelAuthId", telAuthId).commit();
        LogUtil.i(TAG_NAME, "set: telAuthId=***");
    }

    public boolean isTelAuthenticated() {
        LogUtil.i(TAG_NAME, "isTelAuthenticated=" + String.valueOf(this.isTelAuthenticated));
        return isTelAuthenticated;
    }

    /**
     * Stored under the key "userTelAuthFlag", which does not follow the field name, so any code
     * reading this setting directly must use that key.
     */
    public void setTelAuthenticated(boolean isTelAuthenticated) {
        this.isTelAuthenticated = isTelAuthenticated;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        sp.edit().putString("userTelAuthFlag", String.valueOf(isTelAuthenticated)).apply();
        LogUtil.i(TAG_NAME, "set: isTelAuthenticated=" + String.valueOf(isTelAuthenticated));
    }

    public boolean isLaunchFromNotification() {
        LogUtil.i(TAG_NAME, "isLaunchFromNotificationFlag=" + String.valueOf(this.isLaunchFromNotificationFlag));
        return isLaunchFromNotificationFlag;
    }

    /**
     * The flag persists across restarts until it is set to false again, because sharedManager
     * reloads it on start.
     */
    public void setLaunchFromNotification(boolean isLaunchFromNotificationFlag) {
        this.isLaunchFromNotificationFlag = isLaunchFromNotificationFlag;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        sp.edit().putString("userLaunchFromNotificationFlag", String.valueOf(isLaunchFromNotificationFlag)).apply();
        LogUtil.i(TAG_NAME, "set: isLaunchFromNotificationFlag=" + String.valueOf(isLaunchFromNotificationFlag));
    }

    public boolean isCallHistory2Rows() {
        return isCallHistory2Rows;
    }

    public void setIsCallHistory2Rows(boolean isCallHistory2Rows) {
        this.isCallHistory2Rows = isCallHistory2Rows;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        sp.edit().putString("userCallHistory2Rows", String.valueOf(isCallHistory2Rows)).apply();
        LogUtil.i(TAG_NAME, "set: call history 2rows flag=" + String.valueOf(isCallHistory2Rows));
    }

    public boolean isSimCheck() {
        return isSimCheck;
    }

    /**
     * Changes take effect only through callers of isSimCheck. This method only caches and stores
     * the value.
     */
    public void setIsSimCheck(boolean isSimCheck) {
        this.isSimCheck = isSimCheck;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        sp.edit().putString("userSimCheck", String.valueOf(isSimCheck)).apply();
        LogUtil.i(TAG_NAME, "set: sim check flag=" + String.valueOf(isSimCheck));
    }

    public boolean isForceAudioVolume() {
        return isForceAudioVolume;
    }
    /**
     * As with the SIM check, this only records the flag; the volume itself is changed only by
     * setAudioVolume and chgVolume.
     */
    public void setForceAudioVolume(boolean isForceAudioVolume) {
        this.isForceAudioVolume = isForceAudioVolume;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        sp.edit().putString("userForceAudioVolume", String.valueOf(isForceAudioVolume)).apply();
        LogUtil.i(TAG_NAME, "set: force audio volume flag=" + String.valueOf(isForceAudioVolume));
    }

    /**
     * 音量を変更（0 はミュート）
     * @param volme 入力値
     */
    public void chgVolume(int volme) {
        // Position 0 skips the dB conversion and sends -1000 to SipService, which the method doc
        // treats as mute. Without this branch, 0 would convert to (0-5)*12 = -60 dB instead.
        if (volme == 0) {
            SipService.chgAudioPlayerVolume(-1000);
        } else {
            // dB に変換して設定する
            int audioDb = convertSeekBarValueToAudioDb(volme);
            SipService.chgAudioPlayerVolume(audioDb);
        }
    }

    /**
     * 単位を dB に変換
     * 標準値で音量調整
     *
     * @param seekBarValue 入力値
     * @return 出力値
     */
    private int convertSeekBarValueToAudioDb(int seekBarValue) {
        // Position 5 is the 0 dB pivot. Steps above it add 3 dB each and steps at or below it take
        // away 12 dB each. For example 10 becomes 15, 4 becomes -12 and 1 becomes -48. Position 5
        // itself takes the lower branch and gives 0.
        int ret;
        if (seekBarValue > DEFAULT_AUDIO_SEEK_BAR_VALUE) {
            // 上に伸ばす
            ret = (seekBarValue - DEFAULT_AUDIO_SEEK_BAR_VALUE) * 3;
        } else {
            // 下に広げる
            ret = (seekBarValue - DEFAULT_AUDIO_SEEK_BAR_VALUE) * 12;
        }
        LogUtil.i(TAG_NAME, String.format("AudioVolume:%d->%d", seekBarValue, ret));
        return ret;
    }

    /**
     * Returns the held entity itself, not a copy. A caller that changes its fields changes this
     * cache, but nothing is stored until one of the setters below saves it.
     */
    public synchronized ApiDbVersionsEntity getApiDbVersions() {
        LogUtil.i(TAG_NAME, "apiDbVersions=" + CommonUtils.toReadableString(apiDbVersions));
        return apiDbVersions;
    }

    /**
     * テーブルが空の場合は対応するバージョンを 0 に戻す
     */
    private synchronized void fixApiDbVersionForIrregularSituation() {
        // A row count of zero or below resets that table's version to 0. Each reset saves the
        // whole entity separately, so up to three writes happen. The data version is never touched
        // here.
        if (new TableMaleDao(currentContext).getCount() <= 0) {
            setApiDbVersionMale(0);
        }
        if (new TableFemaleDao(currentContext).getCount() <= 0) {
            setApiDbVersionFemale(0);
        }
        if (new TableCustDao(currentContext).getCount() <= 0) {
            setApiDbVersionCust(0);
        }
    }

    /**
     * Replaces the held entity and stores its Gson JSON with apply. Passing null makes the
     * per-field setters below fail on their next call. Synchronized on the same monitor as those
     * setters, which call it while already holding the lock; Java locks are reentrant, so this is
     * allowed.
     */
    public synchronized void setApiDbVersions(ApiDbVersionsEntity apiDbVersions) {
        this.apiDbVersions = apiDbVersions;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(currentContext);
        String jsonStr = new Gson().toJson(apiDbVersions);
        sp.edit().putString("apiDbVersions", jsonStr).apply();
        LogUtil.i(TAG_NAME, "apiDbVersionStr=" + jsonStr);
        LogUtil.i(TAG_NAME, "set: apiDbVersions=" + CommonUtils.toReadableString(apiDbVersions));
    }

    public synchronized void setApiDbVersionMale(int version) {
        // Changes one field of the shared entity and then saves the whole entity again. The same
        // pattern applies to the female, cust and data setters below.
        apiDbVersions.maleVersion = version;
        setApiDbVersions(apiDbVersions);
    }

    public synchronized void setApiDbVersionFemale(int version) {
        apiDbVersions.femaleVersion = version;
        setApiDbVersions(apiDbVersions);
    }

    public synchronized void setApiDbVersionCust(int version) {
        apiDbVersions.custVersion = version;
        setApiDbVersions(apiDbVersions);
    }

    /**
     * The data version is set only through this setter. fixApiDbVersionForIrregularSituation never
     * resets it, because only the male, female and cust tables are counted there.
     */
    public synchronized void setApiDbVersionData(int version) {
        apiDbVersions.dataVersion = version;
        setApiDbVersions(apiDbVersions);
    }
}
