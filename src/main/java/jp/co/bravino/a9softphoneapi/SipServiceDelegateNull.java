/*
 * Answers every SipServiceDelegate callback by writing one fixed log line and ignoring any
 * argument, so callers can notify this receiver in place of a real listener without null checks
 * and without any user-visible effect.
 */
package jp.co.bravino.a9softphoneapi;

import jp.co.bravino.Util.LogUtil;

/**
 * SipServiceDelegateの実装がない場合のクラスです。
 * 内部クラスなので扱わなくて大丈夫です。
 */
public class SipServiceDelegateNull implements SipServiceDelegate {
	private void log() {
		LogUtil.i("SipServiceDelegate", "SipServiceDelegate is null");
	}
	@Override
	public void closeIncomingCallSheet() {
		log();
	}
	@Override
	public void showIncomingCallSheet(String fromUsername) {
		log();
	}
	@Override
	public void callStateChanged(String stateName) {
		log();
	}
	@Override
	public void audioCallEstablished() {
		log();
	}
	@Override
	public void connectionFailed() {
		log();
	}
	@Override
	public void registrationDone() {
		log();
	}
	@Override
	public void registrationFailed() {
		log();
	}
	@Override
	public void registrationTimeout() {
		log();
	}
	@Override
	public void inviteStartFailed() {
		log();
	}
	@Override
	public void headphoneConncected() {
		log();
	}
	@Override
	public void headphoneDisconnected() {
		log();
	}
	@Override
	public void didDisconnect() {
		log();
	}
}
