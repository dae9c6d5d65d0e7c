/*
 * Fills the title and message from the starting intent's extras, read under GcmIntentService's
 * TITLE and MESSAGE keys. It then waits for one of two buttons. The positive button checks
 * SipService.isTalking() before starting TopActivity with the notification flag, and every button
 * press finishes the dialog.
 */
package jp.garvafen.keypad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.SipService;

/**
 * GCM通知をダイアログで表示する。
 * GcmBroadcastReceiverから通知のextras(title, message)付きで起動される。
 * ボタンで通知と同じくTopActivityをお知らせ画面へ起動し、閉じるボタンではそのまま閉じる。
 */
public class NotificationDialogActivity extends Activity {
    public static final String TAG_NAME = "NotificationDialogActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.i(TAG_NAME, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_dialog);

        // A missing extra gives null, which setText shows as empty text.
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.title)).setText(intent.getStringExtra(GcmIntentService.TITLE));
        ((TextView) findViewById(R.id.message)).setText(intent.getStringExtra(GcmIntentService.MESSAGE));

        findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 通話中の場合はActivity切替えしない
                if (!SipService.isTalking()) {
                    Intent topIntent = new Intent(getApplicationContext(), TopActivity.class);
                    // Notification→Activity起動時判定用のフラグ
                    topIntent.putExtra(AppConst.IntentKey.LAUNCH_FROM_NOTIFIICATION_FLAG.name(), true);
                    startActivity(topIntent);
                }
                // finish() runs in both branches, so during a call the dialog just closes and
                // TopActivity is not started.
                finish();
            }
        });

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
