/*
 * Turns headset-plug broadcasts into HeadphoneStateDelegate calls. A "state" extra of 0 means
 * disconnected, and any other value means connected. setDelegate replaces null with a logging
 * placeholder, so the receiver always has a delegate to call.
 */
package jp.co.bravino.Util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadphoneStateReceiver extends BroadcastReceiver {
    /**
     * Starts as the placeholder, so broadcasts that arrive before setDelegate are logged rather
     * than lost.
     */
    private HeadphoneStateDelegate delegate = new HeadphoneStateDelegateNull();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // A missing extra defaults to 0, so it is reported as a disconnect.
            int state = intent.getIntExtra("state", 0);
            LogUtil.i("HeadSetBroadcastReceiver", "state=" + state);
            
            if (delegate != null) {
                if (state == 0) {
                    delegate.headphoneDisconnected();
                } else {
                    delegate.headphoneConnected();
                }
            }
        }
    }
    
    public void setDelegate(HeadphoneStateDelegate deleagate) {
        if (deleagate == null) {
            this.delegate = new HeadphoneStateDelegateNull();
        } else {
            this.delegate = deleagate;
        } 
    }
    
    /**
     * Placeholder whose two methods only log. Its output appears only when LogUtil debug mode is
     * on.
     */
    private class HeadphoneStateDelegateNull implements HeadphoneStateDelegate
    {
        public void headphoneConnected() {
            LogUtil.i("HeadphoneStateDelegate", "HeadphoneStateDelegate is null");
        }
        public void headphoneDisconnected() {
            LogUtil.i("HeadphoneStateDelegate", "HeadphoneStateDelegate is null");
        }
    }
}
