/*
 * Seven callbacks with no return value. Only the error, end and data callbacks carry arguments,
 * and this interface fixes no values for the int codes.
 */
package jp.co.bravino.a9softphoneapi;

/**
 * Receives the live chat service's start errors, ends, JPEG frames and quality changes.
 */
public interface LiveChatServiceDelegate {
	public void liveChatServiceDidReceiveStartError(int errCode);
	public void liveChatServiceDidReceiveEnd(int reasonCode);
	public void liveChatServiceDidReceiveDstrData(byte[] jpegData);
	public void liveChatServiceDidReceiveViewData(byte[] jpegData);
	public void liveChatServiceDidSuccessRestart();
	public void liveChatServiceDidChangeDstrQuality();
	public void liveChatServiceDidChangeViewQuality();
}
