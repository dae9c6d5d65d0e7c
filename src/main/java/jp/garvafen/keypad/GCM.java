/*
 * Static helpers for Google Cloud Messaging setup. checkPlayServices gates the rest: register
 * proceeds only when Play services are available. It then checks the stored registration id
 * against the app version. It starts GcmRegisterTaskLoader through the activity's LoaderManager
 * when the id is missing or stale, or when re-registration is forced.
 */
package jp.garvafen.keypad;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.co.bravino.Util.LogUtil;

/**
 * GCMに関する定型処理
 *
 */
public final class GCM {

    /** ログ用TAG */
    public static final String TAG_NAME = "GCM";

    /** Google Cloud Messaging Project Number */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Request code passed to the Play services error dialog, so the activity can recognise that
     * dialog's result.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    /**
     * コンストラクタ
     */
    private GCM() {
    }

    /**
     * Gcmチェック
     * @param activity　アクティビティ
     * @return true=Playサービス利用可能 false=利用不可
     */
    public static boolean checkPlayServices(Activity activity) {

        boolean result = false;

        // There are three outcomes. SUCCESS returns true. A user-recoverable error shows the Play
        // services error dialog and returns false. Any other error finishes the activity and
        // returns false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {

            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                LogUtil.i(TAG_NAME, "Playサービスがサポートされていない端末です");
                activity.finish();
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * GCM初期化
     * @param activity アクティビティ
     * @param forceRegister 強制登録フラグ
     */
    public static void register(final Activity activity, boolean forceRegister) {

        if (checkPlayServices(activity)) {

            final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity.getApplicationContext());
            String regId = getRegistrationId(activity);
            // Example: the stored id exists but the app version has changed, so getRegistrationId
            // returns an empty value and the loader runs even without forceRegister.
            if (forceRegister || "".equals(regId)) {

                // ローダーで登録処理を実行
                activity.getLoaderManager().initLoader(LoaderId.GCM_REGISTER, new Bundle(), new LoaderManager.LoaderCallbacks<Void>() {
                    @Override
                    public Loader<Void> onCreateLoader(int id, Bundle args) {
                        // forceLoad is needed because initLoader on its own does not start the
                        // work of a plain Loader.
                        Loader<Void> loader = new GcmRegisterTaskLoader(activity, gcm);
                        loader.forceLoad();
                        return loader;
                    }
                    @Override
                    public void onLoadFinished(Loader<Void> loader, Void v) {
                        // Destroying the loader when it finishes lets a later register call create
                        // a fresh loader under the same id. Otherwise initLoader would reuse the
                        // finished loader and not register again.
                        activity.getLoaderManager().destroyLoader(loader.getId());

                    }
                    @Override
                    public void onLoaderReset(Loader<Void> loader) {
                    }
                });
            }

        } else {
            LogUtil.i(TAG_NAME, "Google Play Services APKが見つかりません");
        }
    }

    /**
     * GCM有効性チェック
     * @param activity アクティビティ
     * @return true=有効 false=無効
     */
    public static boolean isValidGCM(Activity activity) {
        return checkPlayServices(activity);
    }

    /**
     * レジストレーションIDを取る
     * アプリに登録済のIDがない、または登録済IDがアプリベージョンが異なる場合は空を返す。
     * @param activity アクティビティ
     * @return レジストレーションID
     */
    private static String getRegistrationId(Activity activity) {

        String regId = "";
        String appVersionId = "0";

        // If no manager is returned, regId stays empty and the version stays "0", so registration
        // is requested.
        SettingsInfoManager siManager = SettingsInfoManager.sharedManager(activity);
        if (siManager != null) {
            regId = siManager.getGcmRegistrationId();
            appVersionId = siManager.getAppVersionCode();
        }

        if ("".equals(regId)) {
            // 登録手続きが必要

        } else {

            // アプリのバージョンが変われば、登録手続きを行う。
            String appVersionCode = String.valueOf(CommonUtils.getAppVersionCode(activity.getApplicationContext()));
            // Versions are compared as strings. For example, a stored "12" against a current 13
            // compares "12" with "13", so the id is dropped.
            if (!appVersionId.equals(appVersionCode)) {
                // 登録手続きが必要
                LogUtil.i(TAG_NAME, "アプリケーションバージョンが変更されています");
                regId = "";
            }
        }
        return regId;
    }
}
