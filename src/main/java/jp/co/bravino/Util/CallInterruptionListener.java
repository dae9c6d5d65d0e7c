/*
 * Bridges Android telephony call-state changes to a CallInterruptionDelegate.
 * setCallInterruptionListener stores the delegate and subscribes the shared phoneStateListener to
 * call-state events. Each change is routed to the matching delegate method, and unsetListener
 * clears the delegate and unsubscribes. The callback reads the delegate field on every event, so a
 * null delegate turns the three known states into no-ops.
 */
package jp.co.bravino.Util;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallInterruptionListener {

    private Context context;

    private CallInterruptionDelegate delegate;
    
    public CallInterruptionListener(Context context) {
        this.context = context;
    }

    /**
     * Events reach the delegate only after this call, and the context passed to the constructor
     * must be able to supply the telephony service.
     */
    public void setCallInterruptionListener(CallInterruptionDelegate delegate){

        this.delegate = delegate;
        
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        manager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Built when the object is constructed. The same instance is used to subscribe and to
     * unsubscribe, so both calls act on one registration.
     */
    public PhoneStateListener phoneStateListener = new PhoneStateListener() {
        
        @Override
        public void onCallStateChanged(int state, String number) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if(!(delegate == null)){
                        delegate.onCallStateIdle();
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    if(!(delegate == null)){
                        delegate.onCallStateRinging();
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if(!(delegate == null)){
                        delegate.onCallStateOffHook();
                    }
                    break;
                default:
                    // A state value outside the three known ones is only logged, together with the
                    // reported number.
                    LogUtil.i("CallInterruptionListener","CALL_OTHER:"+number); 
                    break;
            }
            super.onCallStateChanged(state, number);
        }
    };
       
    /**
     * Clears the delegate and unregisters the listener from TelephonyManager.
     */
    public void unsetListener() {
        // The delegate is cleared before unsubscribing, so any event delivered in between hits the
        // null check and does nothing.
        delegate = null;
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        manager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

}
