/*
 * Callbacks that HeadphoneStateReceiver invokes when a headset is plugged in or unplugged.
 */
package jp.co.bravino.Util;

public interface HeadphoneStateDelegate {
    public void headphoneConnected();
    public void headphoneDisconnected();

}
