/*
 * Splash launch screen that decides where the app goes next. onCreate stores the sender id, starts
 * GCM registration, obtains an id code if none is stored and starts the local DB migration.
 * onResume then runs initFlow, directly below API 23 or from the completion of the permission
 * request on API 23 and up. initFlow consumes one-shot intent extras and then does one of three
 * things: hands off to a stored URL-scheme target, stays put, or opens the main or dial screen
 * after the splash delay. Rx subscriptions gather in compositeSubscription and the id-code polling
 * lives in mRegisterTimer, and onDestroy releases both.
 */
package jp.garvafen.keypad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.tbruyelle.rxpermissions.Permission;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.A9SoftPhoneUtil;
import jp.garvafen.keypad.common.ApiDbMigrationHelper;
import jp.garvafen.keypad.common.ReusableCompositeSubscription;
import jp.garvafen.keypad.common.data.ApiDbVersionsEntity;
import jp.garvafen.keypad.corneractivity.AppMainTabActivity;
import jp.garvafen.keypad.corneractivity.RejectDialogFragment;
import jp.garvafen.keypad.dialactivity.DialActivityMale;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * <pre>
 * 起動Activity。
 * まず最初にこのActivityが起動されスプラッシュロゴを表示してから所定のActivityに
 * 遷移します。
 *</pre>
 */

public class TopActivity extends Activity {

    public static final String TAG_NAME = "TopActivity";
    private SettingsInfoManager siManager = null;
    private Timer mRegisterTimer;
    private Activity mActivity;
    /**
     * Delay in ms before the transition posted by the next initFlow. A no-splash launch sets it to
     * 500, and initFlow restores the default right after posting.
     */
    private int mDisplaySplashScreenTime = AppConst.DISPLAY_SPLASH_SCREEN_MSEC;
    /**
     * Set by a no-splash launch so the next delayed transition skips push token registration. The
     * posted runnable clears it, so it covers one transition only.
     */
    private boolean mSkipRegisterToken = false;
    private ImageView mImageViewSplashLogo;
    private RejectDialogFragment mRejectDialogFragment;
    /**
     * Created in onCreate on the main thread. makeToast posts through it and shows nothing while
     * it is null.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.i(TAG_NAME, "onCreate");
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // Must exist before migrateLocalDb and checkPermission add subscriptions and before
        // onDestroy unsubscribes them.
        compositeSubscription = new ReusableCompositeSubscription();
        // Android requires window features to be requested before setContentView, so this order
        // cannot be swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_top);
        mImageViewSplashLogo = (ImageView)findViewById(R.id.imageViewHeader2);
        // The logo stays hidden until initFlow knows whether a splash is wanted.
        mImageViewSplashLogo.setVisibility(View.INVISIBLE);
        mActivity = this;

        // 現在登録されているSenderIdをチェックし、変更の必要がある場合は第2引数をtrueとする
        if (siManager == null) {
            siManager = SettingsInfoManager.sharedManager(this);
        }

        boolean needSenderIdChange;
        String senderId = siManager.getGcmSenderId();
        // Any stored value other than the constant, null included, counts as a change: the
        // constant is then stored and GCM.register receives true.
        if("YOUR_GCM_SENDER_ID".equals(senderId)) {
            needSenderIdChange = false;
        }
        else {
            needSenderIdChange = true;
        }

        if (needSenderIdChange) {
            siManager.setGcmSenderId("YOUR_GCM_SENDER_ID");
        }

        GCM.register(this, needSenderIdChange);
        String idCode = siManager.getIdCode();

        // The id code is requested only when none is stored, and registerIdCode also does nothing
        // while a polling timer exists.
        if (idCode == null || idCode.equals("")) {
            registerIdCode();
        }

        migrateLocalDb();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.i(TAG_NAME, "onNewIntent");
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        LogUtil.i(TAG_NAME, "onResume");
        super.onResume();

        // Runtime permissions start at Marshmallow. There, initFlow runs only after the permission
        // stream completes with every permission granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission(AppConst.REQUEST_PERMISSIONS_LIST_FOR_VIDEO_TALK);
        }
        else {
            LogUtil.i(TAG_NAME, "invoke: checkSignUp");
            initFlow();
        }
    }

    @Override
    protected void onStop() {
        LogUtil.i(TAG_NAME, "onStop");
        super.onStop();
    }

    private void initFlow() {
        String exitMessage = null;
        boolean isSkipTransition = false;

        mImageViewSplashLogo.setVisibility(View.INVISIBLE);
        // Each flag extra is removed once read, because every onResume calls initFlow again on the
        // same intent and must take the normal path then.
        if (getIntent().getBooleanExtra(AppConst.IntentKey.NO_SPLASH_SCREEN_FLAG.name(), false)) {
            // スプラッシュロゴ表示無し
            getIntent().removeExtra(AppConst.IntentKey.NO_SPLASH_SCREEN_FLAG.name());
            // Shortens only the next transition: 500 ms instead of
            // AppConst.DISPLAY_SPLASH_SCREEN_MSEC, with no token registration.
            mDisplaySplashScreenTime = 500;
            mSkipRegisterToken = true;
            siManager.setSkipPopup(true);
        } else {
            // スプラッシュロゴ表示有り
            mImageViewSplashLogo.setVisibility(View.VISIBLE);
            siManager.setSkipPopup(false);
        }

        // A phone-call launch places the call and suppresses the screen transition. The number is
        // passed on even when the extra is absent.
        if (getIntent().getBooleanExtra(AppConst.IntentKey.PHONE_CALL_FLAG.name(), false)) {
            isSkipTransition = true;    // サインアップ or メイン画面への遷移をスキップ
            getIntent().removeExtra(AppConst.IntentKey.PHONE_CALL_FLAG.name());
            String number = getIntent().getStringExtra(AppConst.IntentKey.PHONE_CALL_NUMBER_STRING.name());
            if (number != null) {
                getIntent().getStringExtra(AppConst.IntentKey.PHONE_CALL_NUMBER_STRING.name());
            }
            CommonUtils.phoneCall(this, number);
        }

        // An explicit-termination launch shows the optional message for 1000 ms and then sends the
        // task to the back. With no message, terminate exits at once.
        if (getIntent().getBooleanExtra(AppConst.IntentKey.EXPLICIT_TERMINATATION_FLAG.name(), false)) {
            isSkipTransition = true;    //サインアップ or メイン画面への遷移をスキップ
            getIntent().removeExtra(AppConst.IntentKey.EXPLICIT_TERMINATATION_FLAG.name());

            exitMessage = getIntent().getStringExtra(AppConst.IntentKey.EXPLICIT_TERMINATATION_MESSAGE_STRING.name());
            if (exitMessage != null) {
                getIntent().removeExtra(AppConst.IntentKey.EXPLICIT_TERMINATATION_MESSAGE_STRING.name());
            }
            terminate(this, 1000L, exitMessage);
        }

        // Only recorded in the settings, where other code reads it; it does not change the path
        // taken here.
        boolean isLaunchFromNotification = getIntent().getBooleanExtra(AppConst.IntentKey.LAUNCH_FROM_NOTIFIICATION_FLAG.name(), false);
        if (isLaunchFromNotification) {
            getIntent().removeExtra(AppConst.IntentKey.LAUNCH_FROM_NOTIFIICATION_FLAG.name());
            siManager.setLaunchFromNotification(true);
        }

        // 外部Appからurl-scheme経由で起動された場合の処理。
        UrlSchemeInfo urlSchemeInfo;
        // getUserDefaults returns a clone or null. A valid URL-scheme target wins over both skip
        // flags, and openURL clears the flag on the stored instance so a later initFlow does not
        // hand off again.
        urlSchemeInfo = UrlSchemeInfo.getUserDefaults();
        if (urlSchemeInfo != null && urlSchemeInfo.getIsValidTranURL()) {
            urlSchemeInfo.openURL(this);  // isValidTranURLをfalseにして外部に飛ばす。
        } else if (isSkipTransition) {
            // 遷移しないケース
        } else {
            // 外部からのLaunchでない場合は、スプラッシュ表示後にメイン画面へ遷移。
            // mSkipRegisterTokenがfalseの場合のみ、プッシュトークンを登録する。
            Handler handler = new Handler();
            // With the default delay the token is registered and the screen opens after the
            // splash. After a no-splash launch it opens after 500 ms with no registration.
            // getUserStartFlag chooses AppMainTabActivity over DialActivityMale.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mSkipRegisterToken) {
                        CommonUtils.registerPushToken(mActivity);
                    }
                    mSkipRegisterToken = false; // スキップは一度のみ有効。
                    if(siManager.getUserStartFlag()) {
                        Intent intent = new Intent(TopActivity.this, AppMainTabActivity.class);
                        startActivity(intent);
                    }
                    else {
                        Intent intent = new Intent(TopActivity.this, DialActivityMale.class);
                        startActivity(intent);
                    }
                }
            },
            mDisplaySplashScreenTime );
            // Safe to reset here because postDelayed has already taken the 500 ms value for this
            // one transition.
            mDisplaySplashScreenTime = AppConst.DISPLAY_SPLASH_SCREEN_MSEC; // 表示時間を既定値に戻す

        }
    }


    @Override
    protected void onPause() {
        LogUtil.i(TAG_NAME, "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG_NAME, "onDestroy");
        // Stops the id-code polling, which would otherwise keep running on the Timer thread after
        // the activity is gone.
        if (mRegisterTimer != null) {
            mRegisterTimer.cancel();
        }
        // Ends the migration and permission streams so their callbacks do not reach a destroyed
        // activity.
        compositeSubscription.unsubscribe();
        super.onDestroy();
    }



    /**
     * Exits at once when the delay is 0 or the message is null or empty. Otherwise it shows the
     * dialog and exits after the same delay. For example, with 1000 ms from initFlow, the dialog
     * closes and the task moves back at about the same moment.
     */
    private void terminate(Context context, Long taskMilliSec, String exitMessage) {
        if (taskMilliSec == 0 ||
                exitMessage == null || exitMessage.equals("")) {
            // taskMilliSecが0の場合 or exitMessageが指定されていない場合はすぐ終了させる。
            moveTaskToBack(true);
            finish();
        } else {
            // exitMessageを指定されている場合はメッセージを表示してから終了させる。
            showExitDialog(context, taskMilliSec, exitMessage);
            Handler handle = new Handler();
            handle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    moveTaskToBack(true);
                    finish();
                }
            }, taskMilliSec);
        }
    }

    private void showExitDialog(Context context, Long taskMilliSec, String exitMessage) {
        // 終了メッセージをダイアログで表示し、taskMilliSec（ミリ秒）後に自動で閉じる。
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(exitMessage);
        // Final so the delayed runnable can dismiss it. The delay is counted from posting, which
        // happens just before show.
        final AlertDialog alert = alertDialog.create();

        Handler handle = new Handler();

        // ダイアログが消えるタイミングの指定
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                alert.dismiss();
            }
        }, taskMilliSec);

        alert.show();
    }



    /**
     * Two paths. Without a valid GCM setup, a token from A9SoftPhoneUtil.logUUID is sent to the
     * app server synchronously on the calling thread, which is the main thread from onCreate. With
     * GCM, a Timer polls for the registration id, first after 1000 ms and then every 3000 ms.
     */
    private void registerIdCode(){
        if (mRegisterTimer == null) {
            if(! GCM.isValidGCM(mActivity)) {
                String token = A9SoftPhoneUtil.logUUID(mActivity.getApplicationContext());
                String idCode = CommonUtils.getIdCodeFromAppServer(getApplicationContext(), token);
                siManager.setIdCode( idCode );
            } else {
            /* idCodeの登録処理。
            *  GCMのトークンが取得できるまで定期的に確認し、
            *  取得できたらApp ServerからidCodeを取得して登録する。
            */
                mRegisterTimer = new Timer();
                mRegisterTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread. If the id becomes available 5 s after
                        // scheduling, the checks at 1 s and 4 s log and wait, and the check at 7 s
                        // fetches the code.
                        String token = siManager.getGcmRegistrationId();
                        if (token == null || token.equals("") ) {
                            LogUtil.i(TAG_NAME, "the diveice token has not been provided.");
                            logLocal(TAG_NAME, "the diveice token has not been provided.");
                        } else {
                            // The timer is cancelled before the server call so no further tick
                            // starts a second request.
                            mRegisterTimer.cancel();
                            String idCode = CommonUtils.getIdCodeFromAppServer(getApplicationContext(), token);
                            siManager.setIdCode(idCode);
                            LogUtil.i(TAG_NAME, "token received, idCode=" + idCode);
                            logLocal(TAG_NAME, "token received, idCode=" + idCode);
                        }
                    }
                }, 1000, 3000);
            }
        }
    }

    private void logLocal(String tag, String message) {
        return;
    }

    /**
     * Created in onCreate and unsubscribed in onDestroy. It collects the migration and permission
     * subscriptions.
     */
    private ReusableCompositeSubscription compositeSubscription;

    /**
     *  番組DBのバージョンを確認し、更新があればローカルDBを更新する。
     */
    private void migrateLocalDb() {
        // Runs only once the user start flag is set. Results are observed on the main thread so
        // the toasts can be shown directly.
        if(siManager.getUserStartFlag()) {
            final ApiDbMigrationHelper helper = ApiDbMigrationHelper.getInstance();
            AppConst.UserGenderFlag gender = siManager.getUserGenderFlag();
            ApiDbVersionsEntity localVersions = siManager.getApiDbVersions();
            compositeSubscription.add(helper.migrateLocalDbObservable(getApplicationContext(),
                    gender, localVersions)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {
                        // Set by any onNext item. If the stream completes with no item, no toast
                        // is shown; an error toasts failure whether or not items arrived.
                        boolean migrated = false;
                        @Override
                        public void onCompleted() {
                            if(migrated) {
                                Toast.makeText(getApplicationContext(), "番組DBを更新しました", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Toast.makeText(getApplicationContext(), "番組DBを更新できませんでした", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onNext(Boolean aBoolean) {
                            migrated = true;
                        }
                    }));
        }
    }

    /**
     * Logs the text and then posts a long toast through the handler.
     */
    private void makeToast(final String msg){
        LogUtil.d(TAG_NAME, "msg:" + msg);
        if(handler != null){
            handler.post(new Runnable(){
                @Override
                public void run(){
                    Toast.makeText(TopActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Reset to true by each checkPermission call, cleared by any denied item, and read when the
     * stream completes.
     */
    private boolean isGrantedPermission;
    /**
     * Permissionをチェックの上、問題があれば、コールバック(Permissionハンドラ)でエラーメッセージ。
     * 許可されていれば、初期画面へ遷移
     *
     *
     * @param permissionsList
     */
    private void checkPermission(final String[] permissionsList) {
        LogUtil.i(TAG_NAME, "");

        // 拒否されたPermissionがあればfalseにする
        isGrantedPermission = true;

        RxPermissions rxPermissions = new RxPermissions(this);

        // requestEach emits one Permission per requested name and then completes. An error only
        // logs, so neither initFlow nor finish runs in that case.
        Subscription subscription = rxPermissions .requestEach(permissionsList)

                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Permission>(){
                               @Override
                               public void call(Permission permission) {
                                   if (permission.granted) {
                                       LogUtil.i(TAG_NAME, permission.name + " is granted !");
                                   } else if (permission.shouldShowRequestPermissionRationale) {
                                       LogUtil.e(TAG_NAME, permission.name + " is Denied ...  without ask never again");
                                       isGrantedPermission = false;
                                   } else {
                                       LogUtil.e(TAG_NAME, permission.name + " is Denied ... Need to go to the settings");
                                       isGrantedPermission = false;
                                   }
                               }

                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable e) {
                                LogUtil.e(TAG_NAME, "!!! Throwable " + e.toString());
                            }
                        },
                        new Action0() {
                            @Override
                            public void call() {
                                LogUtil.d(TAG_NAME, "onCompleted!");
                                // All granted leads to initFlow. Any denial shows the toast and
                                // closes this activity.
                                if(isGrantedPermission) {
                                    LogUtil.d(TAG_NAME, "invoke:checkSignUp");
                                    initFlow();
                                }else{
                                    makeToast(getString(R.string.deny_permission_dialog_message));
                                    LogUtil.d(TAG_NAME, "invoke:finish");
                                    finish();
                                }
                            }
                        });
        // Kept so onDestroy can cancel a request that is still pending.
        compositeSubscription.add(subscription);
    }
}
