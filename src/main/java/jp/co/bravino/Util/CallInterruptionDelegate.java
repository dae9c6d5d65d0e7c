/*
 * Callbacks for the three telephony call states that CallInterruptionListener forwards.
 */
package jp.co.bravino.Util;

public interface CallInterruptionDelegate {
    
    public void onCallStateIdle();
    public void onCallStateRinging();
    public void onCallStateOffHook();
    
}
