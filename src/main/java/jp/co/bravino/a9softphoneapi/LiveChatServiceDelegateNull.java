/*
 * Answers every LiveChatServiceDelegate callback by logging one fixed message and discarding its
 * arguments, so code holding this receiver can call any callback without checking for a real
 * listener.
 */
package jp.co.bravino.a9softphoneapi;

import jp.co.bravino.Util.LogUtil;

/**
 * LiveChatServiceDelegateの実装がない場合のクラスです。
 * 内部クラスなので扱わなくて大丈夫です。
 */
public class LiveChatServiceDelegateNull implements LiveChatServiceDelegate {
	private void log() {
		LogUtil.i("LiveChatServiceDelegate", "delegate is null");	
	}
	
	@Override
	public void liveChatServiceDidReceiveStartError(int errCode) {
		log();
	}
	@Override
	public void liveChatServiceDidReceiveEnd(int reasonCode) {
		log();
	}
	@Override
	public void liveChatServiceDidReceiveDstrData(byte[] jpegData) {
		log();
	}
	@Override
	public void liveChatServiceDidReceiveViewData(byte[] jpegData) {
		log();
	}
	@Override
	public void liveChatServiceDidSuccessRestart() {
		log();
	}
	@Override
	public void liveChatServiceDidChangeDstrQuality() {
		log();
	}
	@Override
	public void liveChatServiceDidChangeViewQuality() {
		log();
	}
}
