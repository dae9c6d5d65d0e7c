/*
 * Stores the selected corner type, extension and gender in the app's default SharedPreferences and
 * reads them back. setUserDefaultsWithUrlInfo fills a new instance from a UrlSchemeInfo and saves
 * it, and getUserDefaults builds an instance from the stored strings. The fields have no setters,
 * so only these static methods fill them.
 */
package jp.garvafen.keypad;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 表示/選択されているコーナー等の情報を保持します
 */
public class ViewingInfo {
    private static final String TAG_NAME = "ViewingInfo";
    private String cornerType;
    private String exten;
    private String gender;

    /**
     * Only corner type and extension come from the URL info, so the gender field stays null.
     */
    public static void setUserDefaultsWithUrlInfo(UrlSchemeInfo urlInfo, Context context) {
        ViewingInfo viewingInfo = new ViewingInfo();
        viewingInfo.cornerType = urlInfo.getCornerType();
        viewingInfo.exten = urlInfo.getExten();
        viewingInfo.cornerType = urlInfo.getCornerType();
        ViewingInfo.setUserDefaults(viewingInfo, context);
    }

    /**
     * Each key gets its own edit and asynchronous apply, so the three writes are not grouped in
     * one commit.
     */
    private static void setUserDefaults(ViewingInfo viewingInfo, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String corner = viewingInfo.getCornerType();
        String exten = viewingInfo.getExten();
        String genderFlag = viewingInfo.getGender();
        prefs.edit().putString("viewingInfoCornerType", corner).apply();
        prefs.edit().putString("viewingInfoExten", exten).apply();
        prefs.edit().putString("viewingInfoGender", genderFlag).apply();
    }

    public static ViewingInfo getUserDefaults(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String corner = prefs.getString("viewingInfoCornerType", "");
        String exten = prefs.getString("viewingInfoExten", "");
        // Gender is read from "userGenderFlag" and defaults to the NotAuthenticated enum name;
        // corner type and extension read as empty strings when they were never saved.
        String genderFlag = prefs.getString("userGenderFlag", AppConst.UserGenderFlag.NotAuthenticated.name());
        ViewingInfo viewingInfo = new ViewingInfo();
        viewingInfo.cornerType = corner;
        viewingInfo.exten = exten;
        viewingInfo.gender = genderFlag;
        return viewingInfo;
    }

    public String getCornerType() {
        return cornerType;
    }

    public String getExten() {
        return exten;
    }

    public String getGender() {
        return gender;
    }
}
