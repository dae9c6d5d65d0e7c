/*
 * Decides where the app goes on launch, often from a URL-scheme view intent. onCreate either sends
 * the user to TopActivity while a call is in progress, or runs initFlow: directly before Android
 * M, and only after the runtime permissions are granted from M on. initFlow stores the intent URI,
 * fixes the user's gender flag, sets up push registration and the id code, then opens phone-number
 * registration or continues in initializeView. initializeView derives the SIP extension from the
 * saved URL info and user settings. It hands off to onInvite, which records call history and opens
 * KeypadActivity, or to cancelLaunchWithMsg, which returns to TopActivity after a delay. Steps
 * share state through siManager and the UrlSchemeInfo defaults, so the URI must be saved before
 * determineGenderFlag and initializeView read it.
 */
package jp.garvafen.keypad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.A9SoftPhoneUtil;
import jp.garvafen.keypad.common.ReusableCompositeSubscription;
import jp.garvafen.keypad.corneractivity.AppMainTabActivity;
import jp.garvafen.keypad.corneractivity.CallHistoryDao;
import jp.garvafen.keypad.corneractivity.RejectDialogFragment;
import jp.garvafen.keypad.corneractivity.TableCustDao;
import jp.garvafen.keypad.corneractivity.TableDao;
import jp.garvafen.keypad.corneractivity.TableFemaleDao;
import jp.garvafen.keypad.corneractivity.TableMaleDao;
import jp.garvafen.keypad.dialactivity.DialActivityMale;
import jp.garvafen.keypad.dialactivity.KeypadActivity;
import jp.garvafen.keypad.dialactivity.SettingsPhoneNumberActivity;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class LaunchActivity extends ActivityCommon {

    private final static String TAG_NAME = "LaunchActivity";

    /**
     * Same object as this, set in onCreate; used as the Context for permission and GCM checks and
     * toasts.
     */
    private Activity mActivity;
    /**
     * Dismissed in onPause when set, so a visible reject dialog does not outlive the pause.
     */
    private RejectDialogFragment mRejectDialogFragment;
    /**
     * Polling timer from registerIdCode; non-null means polling was started, which blocks a second
     * start.
     */
    private Timer mRegisterTimer;
    /**
     * Main-thread handler created in onCreate; delayed exits and toasts are posted through it back
     * to the UI thread.
     */
    private Handler handler;
    /**
     * Holds the permission-request subscription so onDestroy can unsubscribe it and stop a late
     * initFlow.
     */
    private ReusableCompositeSubscription compositeSubscription;

    /**
     * Raw gender value from the URL info, -1 until determineGenderFlag reads one.
     */
    private int gender = -1;

    /**
     * Cleared by any denied permission during checkPermission and read once the request stream
     * completes.
     */
    private boolean isGrantedPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        LogUtil.i(TAG_NAME, "onCreate");
        super.onCreate(savedInstanceState);

        // Created before any path that can post to it, such as cancelLaunchWithMsg or makeToast.
        handler = new Handler();
        compositeSubscription = new ReusableCompositeSubscription();

        setContentView(R.layout.activity_launch);
        mActivity = this;

        AppDelegate appDelegate = AppDelegate.sharedManager();
        // Application-wide setup runs before the in-call check, so it happens on every launch.
        appDelegate.applicationDidFinishLaunchingWithOptions(getApplicationContext(), null);

        // A launch during an active call must not restart the flow; TopActivity is brought forward
        // in a new task with CLEAR_TOP and this screen closes.
        if (KeypadActivity.isTalking) {
            LogUtil.i(TAG_NAME, "通話中の起動の為、終了します。");
            Intent intent = new Intent(getApplicationContext(), TopActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }else{
            // Cleared on each launch that gets past the in-call check.
            Prefs.setDidCloseRejectDialog(false);

            // From Android M, initFlow only runs from the completion callback of checkPermission;
            // older versions grant permissions at install and go straight on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //マシュマロ以上の処理
                checkPermission(AppConst.REQUEST_PERMISSIONS_LIST_FOR_VIDEO_TALK);
            }else{
                LogUtil.i(TAG_NAME, "invoke: checkSignUp");
                initFlow();
            }
        }
    }

    @Override
    protected void onResume()
    {
        LogUtil.i(TAG_NAME, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        LogUtil.i(TAG_NAME, "onPause");
        if(mRejectDialogFragment != null){
            mRejectDialogFragment.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        LogUtil.i(TAG_NAME, "onDestroy");
        finalizeView();
        super.onDestroy();
    }

    //TODO: check sign -> UrlSchemeInfo -> [user init] -> initializeView
    private void initFlow()
    {
        //URLスキームの抽出と保存
        Uri data = getURLScheme();
        // A null URI, from any non-VIEW intent, is stored as is; determineGenderFlag and
        // initializeView read this saved value, so it must be stored first.
        UrlSchemeInfo.setUserDefaults(data); //backup now

        // determines gender flag
        determineGenderFlag();

        String phoneNumber = siManager.getUserPhoneNumber();
        String idCode = siManager.getIdCode();
        String telAuthId = siManager.getTelAuthId();
        String senderId = siManager.getGcmSenderId();

        // register is true only when the stored sender id differs from the literal below, and the
        // stored value is then replaced with it: a launch finding another value registers with
        // true, and later launches, now finding the literal, pass false.
        boolean register;
        if (!"YOUR_GCM_SENDER_ID".equals(senderId)) {
            register = true;
        } else {
            register = false;
        }

        if (register) {
            siManager.setGcmSenderId("YOUR_GCM_SENDER_ID");
        }
        //Push初期化
        GCM.register(this, register);

        // A null or empty id code starts fetching one; with push available that happens on a
        // timer, so it may still be pending when the check below runs.
        if(idCode == null || idCode.equals("") ){
            registerIdCode(); //デバイストークンはあとで取得されるため
        }

        // Unregistered users go to the phone-number screen and this activity closes; otherwise the
        // launch continues with the URL info.
        if(!CommonUtils.isRegisteredPhoneNumber(phoneNumber, idCode, telAuthId)){
            moveToPhoneNumberResiterActivity(this);
            finish();
        }else{
            initializeView();
        }
    }

    /**
     * Starts the target screen and closes this one; used for the hand-offs out of the launch flow.
     */
    private void prepareForTransition(Intent intent) {
        startActivity(intent);
        finish();
    }

    /**
     * Only corner type webCall leads to a call: call history is updated and KeypadActivity is
     * opened. A null type cancels at once with the no-program message; any other type posts the
     * same cancel to the main thread.
     */
    public void onInvite(String cornerType, String ctiId) {
        if(cornerType == null){
            //NG
            cancelLaunchWithMsg("該当する番組がありません。");
            return;
        }

        if(cornerType.equals("webCall")){
            LogUtil.i(TAG_NAME, "callStateChanged: BUSY + webCall");
            recordCallHistoryFromWeb(getApplicationContext(), ctiId, getUserGenderFlag());
            Intent intent = KeypadActivity.createIntent(
                    getApplicationContext(), true, getUserGenderFlag());
            prepareForTransition(intent);
        }
        else{
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cancelLaunchWithMsg("該当する番組がありません。");
                }
            });
        }
    }


    /**
     * Reads the URL info saved by initFlow; without it the user lands on DialActivityMale.
     * Otherwise the extension is derived from the CTI id plus user data, phoneCall "0" opens the
     * main tab screen instead, a missing microphone permission ends the activity with a toast, and
     * a non-empty extension is stored and passed on to onInvite.
     */
    private void initializeView()
    {
        UrlSchemeInfo urlInfo = UrlSchemeInfo.getUserDefaults();
        if(urlInfo == null){
            // this should not happen.
            LogUtil.e(TAG_NAME, "urlInfo == null, this is an unexpected event.");
            Intent intent = new Intent(this, DialActivityMale.class);
            prepareForTransition(intent);
        }
        else{
            // The corner type is set to webCall before it is read below, whatever the URL carried.
            urlInfo.setCornerType("webCall");

            String tel = CommonUtils.getValidRegisteredUserPhoneNumber(siManager);
            if(urlInfo.getGender() == UrlSchemeInfo.Gender.MALE){
            }

            AppConst.UserPaidType paidType = siManager.getUserPaidType();

            String idCode = siManager.getIdCode();
            siManager.getTelAuthId();
            AppConst.UserGenderFlag gender = siManager.getUserGenderFlag();
            boolean notify = siManager.isNotifyPhoneNumber();

            // The phone number only goes into the extension when the user allows notifying it;
            // otherwise an empty string is used.
            String userNum = notify? tel: "";
            String exten = CommonUtils.getExtenFromCti(urlInfo.getCtiId(), userNum, gender, idCode, paidType);
            String ctiid = urlInfo.getCtiId();

            String cornerType = urlInfo.getCornerType();
            long gender_value = urlInfo.getGender();
            String phoneCall = urlInfo.getPhoneCall();

            // phoneCall "0": open the main tab screen
            if(phoneCall != null && phoneCall.equals("0")){
                Intent i = new Intent(getApplicationContext(), AppMainTabActivity.class);
                startActivity(i);
                finish();
                return;
            }

            // check "microphone" permission
            if (!CommonUtils.isAuthedPermission(mActivity, "android.permission.RECORD_AUDIO")) {
                // If permission is not granted, App Teminate immediately
                Toast.makeText(mActivity, R.string.not_auth_mic, Toast.LENGTH_LONG).show();
                finish();
            } else {
                // Saved as viewing info before the extension check, so it is stored even when the
                // launch is then cancelled.
                ViewingInfo.setUserDefaultsWithUrlInfo(urlInfo,this);

                // Null and empty extensions both count as missing and cancel the launch with the
                // SIP info error.
                if(exten != null && !"".equals(exten)){
                    LogUtil.i(TAG_NAME, "----- Sip Info ----");
                    LogUtil.i(TAG_NAME, "cti_id=" + ctiid);
                    LogUtil.i(TAG_NAME, "exten=" + exten);
                    LogUtil.i(TAG_NAME, "-------------------");

                    //通話のプッシュの情報更新
                    CommonUtils.registerPushToken(this);

                    if (siManager != null) {
                        //プッシュのイベントを確認、そのイベントに応じて処理を分離する。
                        siManager.setExten(exten);
                        onInvite(cornerType, ctiid);
                    }
                }
                else{
                    cancelLaunchWithMsg((String)getText(R.string.launch_msg_sip_info_err));
                }
            }
        }
    }

    /**
     * Called from onDestroy; unsubscribing stops a pending permission result from running initFlow
     * or finish on a destroyed activity.
     */
    private void finalizeView()
    {
        compositeSubscription.unsubscribe();
    }


    /**
     * Logs at once, then after 1000 ms shows msg, returns to TopActivity in a new task with
     * CLEAR_TOP, and closes this activity.
     */
    private void cancelLaunchWithMsg(final String msg)
    {
        LogUtil.i(TAG_NAME, "cancelLaunchWithMsg#msg=" + msg);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LaunchActivity.this, msg, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(LaunchActivity.this.getApplicationContext(), TopActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                prepareForTransition(intent);
            }
        }, 1000);
    }


    /**
     * Only an ACTION_VIEW intent yields its data URI; any other action, or a VIEW intent without
     * data, gives null.
     */
    private Uri getURLScheme()
    {
        Uri uri = null;
        Intent i = getIntent();
        String action = i.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            uri = i.getData();
        }
        if (uri != null) {
            LogUtil.i(TAG_NAME ,"getURLScheme extracted");
        }

        return uri;
    }

    // gender range: 1, 2, 3
    private void determineGenderFlag()
    {
        // Only an unauthenticated user takes the gender from the URL info; an already set flag is
        // kept. Each recognised value sets the matching flag and the start flag. Any other value
        // is logged as invalid and nothing changes, and a null URL info is caught as
        // NullPointerException.
        AppConst.UserGenderFlag oldGenderFlag = siManager.getUserGenderFlag();
        if (oldGenderFlag == AppConst.UserGenderFlag.NotAuthenticated) {
            UrlSchemeInfo urlInfo = UrlSchemeInfo.getUserDefaults();
            try {
                gender = urlInfo.getGender();
                if (gender == UrlSchemeInfo.Gender.MALE) {
                    siManager.setUserGenderFlag(AppConst.UserGenderFlag.Male);
                    siManager.setUserStartFlag(true);
                } else if (gender == UrlSchemeInfo.Gender.FEMALE) {
                    siManager.setUserGenderFlag(AppConst.UserGenderFlag.Female);
                    siManager.setUserStartFlag(true);
                } else if (gender == UrlSchemeInfo.Gender.CUST) {
                    siManager.setUserGenderFlag(AppConst.UserGenderFlag.Cust);
                    siManager.setUserStartFlag(true);
                } else
                    throw new ParamInvalidException("invalid parameters");
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (ParamInvalidException e) {
                LogUtil.e(TAG_NAME, "gender param is invalid: " + urlInfo.getGender());
            }
        }
    }

    /**
     * Checked exception thrown and caught only inside determineGenderFlag, routing an unknown
     * gender value to the error log.
     */
    private class ParamInvalidException extends Exception {
        public ParamInvalidException(String msg) {
            super(msg);
        }
    }

    // TODO: initiate phone number resister activity
    protected void moveToPhoneNumberResiterActivity(Context context) {
        // Only starts the screen; the caller finishes this activity.
        Intent intent = new Intent(context, SettingsPhoneNumberActivity.class);
        startActivity(intent);
    }


    /**
     * Looks the CTI id up in the female or male program table and, when found (id >= 0), updates
     * call history with that gender. When not found and two history rows are enabled, the opposite
     * table is tried with the opposite gender: with isFemale true and a female lookup of -1, the
     * male table is searched and a hit is saved as MALE. A miss in both leaves history untouched.
     */
    protected void recordCallHistoryFromWeb(Context context, String ctiId, boolean isFemale) {
        TableDao dao;
        if (isFemale) {
            dao = new TableFemaleDao(context);
        } else {
            dao = new TableMaleDao(context);
        }
        long programId = dao.findProgramIdByCtiId(ctiId);
        long gender = isFemale ? CallHistoryDao.Gender.FEMALE : CallHistoryDao.Gender.MALE;

        LogUtil.i(TAG_NAME, "cti_id=" + ctiId + ", programID=" + programId);
        if (programId >= 0) {
            CallHistoryDao.updateById(context, programId, gender);
        } else {
            if (siManager.isCallHistory2Rows()) {
                TableDao tmpdao;
                if (isFemale) {
                    tmpdao = new TableMaleDao(context);
                } else {
                    tmpdao = new TableFemaleDao(context);
                }
                gender = isFemale ? CallHistoryDao.Gender.MALE : CallHistoryDao.Gender.FEMALE;
                programId = tmpdao.findProgramIdByCtiId(ctiId);
            }

            if (programId >= 0) {
                CallHistoryDao.updateById(context, programId, gender);
            }
        }
    }

    /**
     * Male and Female map to their own tables; every other flag, NotAuthenticated included, uses
     * the cust table. Unlike the boolean overload, there is no fallback to another table, and the
     * flag itself is passed to the update.
     */
    protected void recordCallHistoryFromWeb(Context context, String ctiId, AppConst.UserGenderFlag genderFlag) {
        TableDao dao;
        if (genderFlag == AppConst.UserGenderFlag.Male) {
            dao = new TableMaleDao(context);
        } else if (genderFlag == AppConst.UserGenderFlag.Female) {
            dao = new TableFemaleDao(context);
        } else {
            dao = new TableCustDao(context);
        }
        long programId = dao.findProgramIdByCtiId(ctiId);

        LogUtil.i(TAG_NAME, "cti_id=" + ctiId + ", programID=" + programId + ", genderFlag=" + genderFlag.toString());
        if (programId >= 0) {
            CallHistoryDao.updateById(context, programId, genderFlag);
        }
    }


    /**
     * Only acts when no polling timer exists. Without valid GCM, the id code is fetched at once
     * using the device UUID. With GCM, the token arrives later, so a timer checks first after 1000
     * ms and then every 3000 ms; on the first non-empty token it stops and fetches the id code
     * with it. The timer field is never cleared, so later calls in this instance do nothing.
     */
    private void registerIdCode() {
        if (mRegisterTimer == null) {
            if(!GCM.isValidGCM(mActivity)) {
                String uuid = A9SoftPhoneUtil.logUUID(mActivity.getApplicationContext());
                String idCode = CommonUtils.getIdCodeFromAppServer(this.getApplicationContext(), uuid);
                siManager.setIdCode(idCode);
            }
            else {
                // poll until the device token has been provided
                mRegisterTimer = new Timer();
                // Runs on the Timer's own background thread, not the UI thread.
                mRegisterTimer.schedule(new TimerTask() {
                    public void run() {
                        String token = siManager.getGcmRegistrationId();
                        if (token == null || token.equals("")) {
                            LogUtil.i(TAG_NAME, "the diveice token has not been provided.");
                        } else {
                            // Cancelled before the server call so no further ticks fire.
                            mRegisterTimer.cancel();
                            //idCodeの取得から、設定
                            String idCode = CommonUtils.getIdCodeFromAppServer(LaunchActivity.this.getApplicationContext(), token);
                            siManager.setIdCode(idCode);
                        }
                    }
                }, 1000, 3000);
            }
        }
    }

    /**
     * A zero time or empty message sends the task to the back and finishes at once. Otherwise the
     * message dialog is shown, and the same exit happens after displayTime ms, when the dialog
     * closes.
     */
    private void terminate(Context ctx, Long displayTime, String msg){
        if(displayTime == 0 || msg == null || msg.equals("")){
            moveTaskToBack(true);
            finish();
        }
        else{
            showExitDialog(ctx, displayTime, msg);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    moveTaskToBack(true);
                    finish();
                }
            }, displayTime);
        }
    }

    /**
     * Dialog with no buttons that dismisses itself after displayTime ms; the dismissal is
     * scheduled before show.
     */
    private void showExitDialog(Context ctx, Long displayTime, String msg){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        alertDialog.setMessage(msg);
        final AlertDialog alert = alertDialog.create();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                alert.dismiss();
            }
        }, displayTime);

        alert.show();
    }

    private void makeToast(final String msg) {
        LogUtil.d(TAG_NAME, "msg:" + msg);
        // Before onCreate sets the handler, the message is only logged.
        if (handler != null) {
            handler.post(() -> Toast.makeText(LaunchActivity.this, msg, Toast.LENGTH_LONG).show());
        }
    }

    /**
     * isGrantedPermission starts true and any denial clears it. RxPermissions emits one result per
     * name, then completion decides: all granted runs initFlow, otherwise a toast and finish. An
     * error from the stream is only logged; Rx ends on error without completion, so neither path
     * runs.
     */
    private void checkPermission(final String[] permissionsList) {
        LogUtil.i(TAG_NAME, "");

        isGrantedPermission = true;

        final RxPermissions rxPermissions = new RxPermissions(this);

        Subscription subscription =
                rxPermissions.requestEach(permissionsList)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(permission -> { // will emit 1 Permission object
                                    if (permission.granted) {
                                        // `permission.name` is granted !
                                        LogUtil.i(TAG_NAME, permission.name + " is granted !");
                                    } else if (permission.shouldShowRequestPermissionRationale) {
                                        // Denied permission without ask never again
                                        LogUtil.e(TAG_NAME, permission.name + " is Denied ...  without ask never again");
                                        isGrantedPermission = false;
                                    } else {
                                        // Denied permission with ask never again
                                        LogUtil.e(TAG_NAME, permission.name + " is Denied ... Need to go to the settings");
                                        isGrantedPermission = false;
                                    }
                                }, throwable -> LogUtil.e(TAG_NAME, "!!! Throwable " + throwable.toString()),
                                () -> {
                                    // onCompleted
                                    LogUtil.d(TAG_NAME, "onCompleted!");
                                    if (isGrantedPermission) {
                                        LogUtil.d(TAG_NAME, "invoke:checkSignUp");
                                        initFlow();
                                    } else {
                                        makeToast(getString(R.string.deny_permission_dialog_message));
                                        LogUtil.d(TAG_NAME, "invoke:finish");
                                        finish();
                                    }
                                }
                        );
        // Kept so onDestroy can cancel the request.
        compositeSubscription.add(subscription);
    }

}
