/*
 * Base activity for the dial screens, with three jobs. On creation it may ask the server whether
 * use of the app is rejected and, if so, show a dialog that cannot be cancelled. On resume it
 * checks for an incoming call, and as the registered delegate it receives SipService callbacks.
 * Callbacks that show a toast post it through a Handler made when the activity was constructed, so
 * the toast runs on the main thread whatever thread delivers the callback. Choosing Cancel in the
 * reject dialog stores a preference that turns the server check off for all later launches.
 */
package jp.garvafen.keypad.dialactivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;

import jp.co.bravino.MediaCtrler.MediaCtrlerConf;
import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.co.bravino.a9softphoneapi.SipServiceDelegate;
import jp.co.bravino.a9softphoneapi.TalkInfoMonitor;
import jp.garvafen.keypad.ActivityCommon;
import jp.garvafen.keypad.CommonUtils;
import jp.garvafen.keypad.Prefs;
import jp.garvafen.keypad.corneractivity.RejectDialogFragment;

public class SipCommonActivity extends ActivityCommon implements SipServiceDelegate, RejectDialogFragment.OnMenuEvents {
    private static final String TAG_NAME = "SipCommonActivity";
    private Handler handler = new Handler();
    private RejectDialogFragment mRejectDialogFragment;

    protected void onCreate(Bundle savedInstanceState) {
        String url;
        super.onCreate(savedInstanceState);

        boolean didCloseRejectDialog = Prefs.getDidCloseRejectDialog();
        LogUtil.d(TAG_NAME, "didCloseRejectDialog:" + didCloseRejectDialog);
        // After the user has closed the reject dialog with Cancel, this whole check is skipped on
        // every later creation.
        if (!didCloseRejectDialog) {
            // 通信できない場合、エラーを表示して何もしない
            if (!CommonUtils.isNetConnected(this)) {
                Toast.makeText(this, "インターネットへの接続が確認できません。", Toast.LENGTH_LONG).show();
                // Returns after super.onCreate has already run, so the activity still opens and
                // only the reject check is skipped.
                return;
            }

            // The server is asked only when siManager reports the user start flag as set.
            if (this.siManager.getUserStartFlag()) {
                String jsonStr;
                boolean isReject = false;
                jsonStr = CommonUtils.requestRejectFlg();
                HashMap<String, String> resultMap = CommonUtils.toResultMapFromJsonString(jsonStr);
                String result = resultMap.get("result");
                // A missing entry counts as a reject. {result:0, rej_flg:1} rejects, and so does
                // {result:0} with no rej_flg; only when result and rej_flg are both "0" does the
                // app go on.
                if (result == null || !result.equals("0")) {
                    isReject = true;
                }
                String rej_flg = resultMap.get("rej_flg");
                if (rej_flg == null || !rej_flg.equals("0")) {
                    isReject = true;
                }
                String comment = resultMap.get("comment");
                // A single space replaces an empty comment, so the dialog always gets a non-empty
                // message.
                if (comment == null || comment.length() == 0) {
                    comment = " ";
                }
                url = resultMap.get("url");
                // Falls back to the app store page when the reply gives no URL, so OK always has a
                // target.
                if (url == null || url.length() == 0) {
                    url = "https://play.google.com/store/apps/";
                }
                LogUtil.i(TAG_NAME, "requestRejectFlg: isReject=" + String.valueOf(isReject));
                if (isReject) {
                    showRejectDialog(comment, url);
                }

            }
        }
    }

    protected void onResume() {
        LogUtil.i(TAG_NAME, "onResume");
        super.onResume();
        TalkInfoMonitor tim = TalkInfoMonitor.sharedMonitor();
        // Only a non-null result from checkIncoming(null) leads to prepareAccept. A missing
        // monitor is logged to Crashlytics and handled like a null result.
        if (tim == null || tim.checkIncoming(null) == null) {
            if (tim == null) {
                Crashlytics.log("TalkInfoMonitor.sharedMonitor() returns null");
            }
            LogUtil.i(TAG_NAME, "checkIncoming false");
            return;
        }
        LogUtil.i(TAG_NAME, "checkIncoming true");
        tim.prepareAccept();
    }

    protected void onPause() {
        LogUtil.i(TAG_NAME, "onPause");
        // The field is kept after dismissal, so onDestroy dismisses the same fragment a second
        // time.
        if (mRejectDialogFragment != null) {
            LogUtil.i(TAG_NAME, "mRejectDialogFragment dissmiss");
            mRejectDialogFragment.dismiss();
        }
        super.onPause();
    }

    protected void onDestroy() {
        LogUtil.i(TAG_NAME, "onDestroy");
        if (mRejectDialogFragment != null) {
            LogUtil.i(TAG_NAME, "mRejectDialogFragment dissmiss");
            mRejectDialogFragment.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Finishing right after startActivity removes this screen from the back stack, so Back from
     * the new screen does not come back here.
     */
    protected void prepareForTransition(Intent intent) {
        startActivity(intent);
        finish();
    }

    /**
     * Registers this activity as the SipService delegate and links the hardware volume keys to the
     * player's stream. Subclasses call this first and may change the delegate afterwards.
     */
    protected void initializeView() {
        SipService.setDelegate(this);
        setVolumeBar();
    }

    protected void finalizeView() {
    }

    public void connectionFailed() {
        LogUtil.i(TAG_NAME, "connectionFailed");
        this.handler.post(new Runnable() {
            public void run() {
                Toast.makeText(SipCommonActivity.this, "connectionFailed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void registrationDone() {
        LogUtil.i(TAG_NAME, "registrationDone");
    }

    public void registrationFailed() {
        LogUtil.i(TAG_NAME, "registrationFailed");
        this.handler.post(new Runnable() {
            public void run() {
                Toast.makeText(SipCommonActivity.this, "registrationFailed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void registrationTimeout() {
        LogUtil.i(TAG_NAME, "registrationTimeout");
        this.handler.post(new Runnable() {
            public void run() {
                Toast.makeText(SipCommonActivity.this, "registrationTimeout", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void didDisconnect() {
    }

    public void inviteStartFailed() {
        LogUtil.i(TAG_NAME, "inviteStartFailed");
        this.handler.post(new Runnable() {
            public void run() {
                Toast.makeText(SipCommonActivity.this, "inviteStartFailed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void callStateChanged(String callState) {
        // Parsed on the calling thread before posting, so a non-numeric state throws
        // NumberFormatException here; every case of the posted switch returns without doing
        // anything.
        final int state = Integer.valueOf(callState).intValue();
        this.handler.post(new Runnable() {
            public void run() {
                switch (state) {
                    case 1:
                        return;
                    case 2:
                        return;
                    case 3:
                        return;
                    case 4:
                        return;
                    case 5:
                        return;
                    default:
                        return;
                }
            }
        });
    }

    public void audioCallEstablished() {
    }

    public void showIncomingCallSheet(String user) {
        LogUtil.i(TAG_NAME, "showIncomingCallSheet:" + user);
        this.handler.post(new Runnable() {
            public void run() {
            }
        });
    }

    public void closeIncomingCallSheet() {
        LogUtil.i(TAG_NAME, "closeIncomingCallSheet");
        this.handler.post(new Runnable() {
            public void run() {
            }
        });
    }

    public void headphoneConncected() {
        LogUtil.i(TAG_NAME, "headphoneConncected");
    }

    public void headphoneDisconnected() {
        LogUtil.i(TAG_NAME, "headphoneDisconnected");
    }

    protected String requestToPHPServerOnThread(String url, HashMap<String, String> getValues) {
        return CommonUtils.requestToPHPServerOnThread(url, getValues);
    }

    private void setVolumeBar() {
        // While this activity is in front, the volume keys adjust the stream returned by
        // MediaCtrlerConf.getAudioPlayerStreamType.
        setVolumeControlStream(MediaCtrlerConf.getAudioPlayerStreamType());
    }

    protected void showRejectDialog(String comment, String url) {
        this.mRejectDialogFragment = RejectDialogFragment.newInstance(this, comment, url);
        // Not cancelable, so Back and taps outside the dialog do not close it.
        this.mRejectDialogFragment.setCancelable(false);
        this.mRejectDialogFragment.show(getFragmentManager(), TAG_NAME);
    }

    /**
     * Opens the URL in whichever app handles ACTION_VIEW, then closes this activity.
     */
    public void rejectDialog_onClickOK(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
        finish();
    }

    public void rejectDialog_onClickCancel(String url) {
        // Stored in Prefs, so the next onCreate skips the reject check entirely; this activity
        // stays open.
        Prefs.setDidCloseRejectDialog(true);
    }
}
