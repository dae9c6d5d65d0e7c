/*
 * Receives GCM broadcasts and acts only when the stored userStartFlag is true. It then hands the
 * intent to GcmIntentService under a wake lock and opens NotificationDialogActivity with the same
 * extras.
 */
package jp.garvafen.keypad;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * GCM通知を受信する。
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    /**
     * (非 Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        boolean userStartFlag = false;
        try {
            // The flag is stored as a string. Boolean.valueOf gives true only for "true", ignoring
            // case, and a failed read leaves the flag false.
            String s = sp.getString("userStartFlag", "false");
            userStartFlag = Boolean.valueOf(s);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (userStartFlag) {

            // GcmIntentServiceを起動
            ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
            // setComponent changes the received intent itself. startWakefulService holds a wake
            // lock until the service releases it.
            startWakefulService(context, (intent.setComponent(comp)));

            // NotificationDialogActivityを明示的に起動
            Intent i = new Intent(context, NotificationDialogActivity.class);
            i.putExtras(intent.getExtras());
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and replaces
            // its extras with those of this message.
            PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                pi.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }

            setResultCode(Activity.RESULT_OK);
        }
    }
}
