/*
 * Twelve callbacks with no return value. Only showIncomingCallSheet, with a username, and
 * callStateChanged, with a state name as text, carry data.
 */
package jp.co.bravino.a9softphoneapi;

/**
 * Receives the SIP service's events: registration, call state, incoming calls and headphones.
 */
public interface SipServiceDelegate {
	public void closeIncomingCallSheet();
	public void showIncomingCallSheet(String fromUsername);
	public void callStateChanged(String stateName);
	public void audioCallEstablished();
	public void connectionFailed();
	public void registrationDone();
	public void registrationFailed();
	public void registrationTimeout();
	public void inviteStartFailed();
	public void headphoneConncected();
	public void headphoneDisconnected();
	public void didDisconnect();
}
