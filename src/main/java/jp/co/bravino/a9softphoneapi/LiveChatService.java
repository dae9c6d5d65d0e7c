/*
 * Drives one live video chat through the shared LiveChatManager and turns its callbacks into
 * error, end, quality and frame events on a LiveChatServiceDelegate. The constructor stores the
 * server and account details, then initialize resets the shared manager and makes this object the
 * LiveChatCallback_v2 receiver. startService must follow to register. On registration success the
 * caller starts sending video, while the other side starts viewing the peer and then calls it.
 * Failed starts are retried a few times, and restartService tears the manager down and registers
 * again as the non-caller.
 */
package jp.co.bravino.a9softphoneapi;

import android.os.Handler;

import java.util.HashMap;

import jp.co.bravino.LiveChatApi.LiveChatConst;
import jp.co.bravino.LiveChatApi.LiveChatManager;
import jp.co.bravino.LiveChatService.LiveChatCallbackDelegate;
import jp.co.bravino.LiveChatService.LiveChatCallback_v2;
import jp.co.bravino.LiveChatService.MsgInfo;
import jp.co.bravino.Util.LogUtil;

public class LiveChatService implements LiveChatCallbackDelegate {
	/**
	 * Codes passed to liveChatServiceDidReceiveStartError; codes 7 and 8 are sent only after the
	 * start retries run out, and 9 only when a registration timeout is not retried.
	 */
	public static final int ERR_CODE_REGISTRATION_FAILED = 1;
	public static final int ERR_CODE_CALL_FAILED = 2;
	public static final int ERR_CODE_ACCEPT_FAILED = 3;
	public static final int ERR_CODE_MSG_SERVER_FAILED = 4;
	public static final int ERR_CODE_DSTR_SERVER_FAILED = 5;
	public static final int ERR_CODE_VIEW_SERVER_FAILED = 6;
	public static final int ERR_CODE_DSTR_TIMEOUT_ERR = 7;
	public static final int ERR_CODE_LISTEN_TIMEOUT_ERR = 8;
	public static final int ERR_CODE_REGISTRATION_TIMEOUT = 9;
	public static final int ERR_CODE_OTHER_FAILED = 99;

	/**
	 * Codes passed to liveChatServiceDidReceiveEnd when the peer sends bye or cancel, or when the
	 * message, sending or receiving video socket stops.
	 */
	public static final int END_REASON_CODE_MSG_SOCKET_STOPPED = 1;
	public static final int END_REASON_CODE_DSTR_SOCKET_STOPPED = 2;
	public static final int END_REASON_CODE_VIEW_SOCKET_STOPPED = 3;
	public static final int END_REASON_CODE_RECEIVED_BYE = 4;
	public static final int END_REASON_CODE_RECEIVED_CANCEL = 5;

	private static final String TAG_NAME = "LiveChatService";

	private LiveChatServiceDelegate delegate;
	private LiveChatServiceDelegateNull nullDelegate;
	private LiveChatManager manager;
	/**
	 * Counts start retries; initialize sets it back to zero for each new registration.
	 */
	private int mTriedCnt;
	private boolean isCaller;
	/**
	 * Set only through restartService; it lets registrationTimeout register again once instead of
	 * reporting an error.
	 */
	private boolean willRestartIfTimeout;
	private String msgServerAddress;
	private int msgServerPort;
	private String idcode;
	private String pass;
	private String callID;
	private String toIdcode;
	private String liveChatContext;
	private Handler handler;
	/**
	 * Becomes false after restartService, which makes later accept callbacks report a successful
	 * restart.
	 */
	private boolean mFirstTimeConnection;

	public LiveChatService(String serverAddress, int serverPort, String idcode, String pass, String toUsername, String callID,
			String liveChatContext, boolean isCaller, boolean useH264Encode, boolean useH264Decode, LiveChatServiceDelegate delegate) {
		// Handler() binds to the calling thread's Looper, so the service must be built on a thread
		// that has one, and posted work runs on that thread.
		this.handler = new Handler();
		this.mTriedCnt = 0;
		this.willRestartIfTimeout = false;
		this.mFirstTimeConnection = true;

		this.msgServerAddress = serverAddress;
		this.msgServerPort = serverPort;
		this.idcode = idcode;
		this.pass = pass;
		this.callID = callID;
		this.toIdcode = toUsername;
		this.liveChatContext = liveChatContext;
		this.mFirstTimeConnection = true;

		// The first start uses willRestartIfTimeout false, so a registration timeout here is
		// reported rather than retried.
		initialize(isCaller, false, delegate);
	}
	///////////////////////////////////////////////////////////////////////////////
	//
	// private methods
	//
	///////////////////////////////////////////////////////////////////////////////
	private void initialize(boolean isCaller, boolean willRestartIfTimeout, LiveChatServiceDelegate delegate) {
		this.willRestartIfTimeout = willRestartIfTimeout;
		this.isCaller = isCaller;
		this.mTriedCnt = 0;
		this.delegate = delegate;

		//リスナーのクリア --> LiveChatManagerの００回目の初期化
		LiveChatCallback_v2.unsetDelegate();
		// The manager is a shared instance, so it is finalized before being initialized again with
		// the message server; the callback receiver is cleared before this reset and set to this
		// object only afterwards.
		manager = LiveChatManager.sharedImageInstance();
		manager.finalizeImageManager();

		//LiveChatManagerのマネージャ初期化
		manager.initializeImageManager(msgServerAddress, msgServerPort, LiveChatConst.MSG_TYPE.TYPE_DSTR);

		//リスナーを切り替える
		LiveChatCallback_v2.setDelegate(this);
	}

	///////////////////////////////////////////////////////////////////////////////
	//
	// public methods
	//
	///////////////////////////////////////////////////////////////////////////////
	public void startService() {
		// The result of registration arrives later through recvRegistrationOK or a failure or
		// timeout callback; once stopService has cleared the manager this does nothing.
		if (manager != null) {
			manager.setImageUsername(idcode);
			manager.setImagePass(pass);
			manager.liveImageRegister(liveChatContext);
		}
	}

	public void stopService() {
		// The callback receiver is cleared before teardown. Talk, distribution and view are
		// stopped before the manager is closed and finalized, and the null manager afterwards
		// turns the public calls into no-ops.
		LiveChatCallback_v2.unsetDelegate();
		delegate = nullDelegate;
		if (manager != null) {
			manager.liveImageTalkStop(toIdcode, callID);
			manager.liveImageDstrStop();
			manager.liveImageViewStop(toIdcode);
			manager.closeImageDistribution();
			manager.closeImageLiveView();
			manager.finalizeImageManager();
			manager = null;
		}
	}

	public void restartService(LiveChatServiceDelegate delegate) {
		// Cleared before stopping so the accept callbacks after re-registration report a restart;
		// the new session always takes the non-caller path with one automatic retry on
		// registration timeout.
		mFirstTimeConnection = false;
		stopService();
		initialize(false, true, delegate);
		startService();
	}

	public  void reDistribution(int videoCodec){
		if (manager != null){
			manager.liveImageReDistribution(videoCodec);
		}
	}

	public void reListen(int videoCodec){
		if (manager != null){
			manager.liveImageReListen(videoCodec);
		}
	}

	public int getDstrQuality() {
		if (manager == null) {
			// -1 signals that there is no manager, which is the case after stopService.
			return -1;
		}

		return manager.getImageDstrQuality();
	}

	public int getViewQuality() {
		if (manager == null) {
			return -1;
		}

		return manager.getImageViewQuality();
	}

	public void pauseDistribution(){
		if (manager != null){
			manager.pauseImageVideoSend();
		}
	}

	public void restartDistribution(){
		if (manager != null){
			manager.restartVideoSend();
		}
	}

	public void changeCameraPosition(boolean isFront){
		if (manager != null){
			manager.changeCameraPosition(isFront);
		}
	}

	public void changeCameraOrientation(int dir){
		if (manager != null){
			manager.changeCameraOrientation(dir);
		}
	}

	public void forceToReopenCamera() {
		if (manager != null) {
			manager.forceToReopenCamera();
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	//
	// LiveChat Delegate methods
	//
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void recvRegistrationOK() {
		// The caller starts sending video; otherwise viewing toIdcode starts, and
		// recvListenStartOK then places the call.
		if (isCaller) {
			manager.liveImageDstrStart(1);
		} else {
			manager.liveImageViewStart(toIdcode);
		}
	}

	@Override
	public void recvRegistrationFailed() {
		LogUtil.i(TAG_NAME, "");
		delegate.liveChatServiceDidReceiveStartError(LiveChatService.ERR_CODE_REGISTRATION_FAILED);
	}

	@Override
	public void recvNotRegistration() {
		LogUtil.i(TAG_NAME, "");
	}

	@Override
	public void recvBye() {
		LogUtil.i(TAG_NAME, "");
		delegate.liveChatServiceDidReceiveEnd(LiveChatService.END_REASON_CODE_RECEIVED_BYE);
	}

	@Override
	public void recvCancel() {
		LogUtil.i(TAG_NAME, "");
		delegate.liveChatServiceDidReceiveEnd(LiveChatService.END_REASON_CODE_RECEIVED_CANCEL);
	}

	@Override
	public void recvDistributionStartOK() {
		LogUtil.i(TAG_NAME, "");
	}

	@Override
	public void recvDistributionStartFailed() {
		LogUtil.i(TAG_NAME, "");
		// A failure with mTriedCnt from 0 to 3 retries, so the fifth failure in a row reports the
		// error after four retries and twelve seconds of sleeping on whatever thread delivers this
		// callback.
		if (mTriedCnt > 3) {
			delegate.liveChatServiceDidReceiveStartError(LiveChatService.ERR_CODE_DSTR_TIMEOUT_ERR);
		} else {
			mTriedCnt++;
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			manager.liveImageDstrStart(1);
		}
	}

	@Override
	public void recvDistributionStopOK() {
		LogUtil.i(TAG_NAME, "");
	}

	@Override
	public void recvDistributionStopFailed() {
		LogUtil.i(TAG_NAME, "");
	}

	@Override
	public void recvListenStartOK()  {
		LogUtil.i(TAG_NAME, "");
		// Listening to the peer succeeds first, then the call goes to toIdcode with the callID
		// given at construction.
		manager.liveImageTalkCall(toIdcode, 1, callID);
	}

	@Override
	public void recvListenStartFailed() {
		LogUtil.i(TAG_NAME, "");
		// Same rule as distribution: four retries three seconds apart, then
		// ERR_CODE_LISTEN_TIMEOUT_ERR.
		if (mTriedCnt > 3) {
			delegate.liveChatServiceDidReceiveStartError(LiveChatService.ERR_CODE_LISTEN_TIMEOUT_ERR);
		} else {
			mTriedCnt++;
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			manager.liveImageViewStart(toIdcode);
		}
	}

	@Override
	public void recvListenStopOK() {
		LogUtil.i(TAG_NAME, "");
	}

	@Override
	public void recvListenStopFailed() {
		LogUtil.i(TAG_NAME, "");
	}

	@Override
	public void recvLiveTalkCall(String username) {
		LogUtil.i(TAG_NAME, "toIdcode=" + toIdcode);
		LogUtil.i(TAG_NAME, "username=" + username);
		// Only a call from the expected peer is accepted; any other caller is declined, and the
		// peer's session goes on.
		if (toIdcode.equals(username)) {
			manager.liveImageTalkAccept(toIdcode, callID);
		} else {
			manager.liveImageTalkDecline(username, callID);
		}
	}

	@Override
	public void recvLiveTalkCallOK() {
		LogUtil.i(TAG_NAME, "");
	}

	@Override
	public void recvLiveTalkCallFailed() {
		LogUtil.i(TAG_NAME, "");
		delegate.liveChatServiceDidReceiveStartError(LiveChatService.ERR_CODE_CALL_FAILED);
	}

	@Override
	public void recvLiveTalkAccept(HashMap<String, String> talkInfo) {
		LogUtil.i(TAG_NAME, "");
		// Only a session rebuilt by restartService reports here, and the first connection stays
		// silent; this and recvLiveTalkAcceptOK each report on their own.
		if (mFirstTimeConnection == false) {
			if (delegate != null) {
				delegate.liveChatServiceDidSuccessRestart();
			}
		}
	}

	@Override
	public void recvLiveTalkAcceptOK(HashMap<String, String> talkInfo) {
		LogUtil.i(TAG_NAME, "");
		if (mFirstTimeConnection == false) {
			if (delegate != null) {
				delegate.liveChatServiceDidSuccessRestart();
			}
		}
	}

	@Override
	public void recvLiveTalkAcceptFailed() {
		LogUtil.i(TAG_NAME, "");
		delegate.liveChatServiceDidReceiveStartError(LiveChatService.ERR_CODE_ACCEPT_FAILED);
	}

	@Override
	public void recvQualify() {
		LogUtil.i(TAG_NAME, "");
	}

	@Override
	public void recvOrderReDistribution(int quality){
		LogUtil.i(TAG_NAME, "");
	}

	@Override
	public void recvReDistributionOK() {
		LogUtil.i(TAG_NAME, "");
		// The new distribution quality read from the manager is applied to the recorder picture
		// level before the delegate is told.
		int quality = manager.getImageDstrQualify();
		manager.setImageVideoRecorderPictureLevel(quality);
		delegate.liveChatServiceDidChangeDstrQuality();
	}

	@Override
	public void recvReDistributionFailed() {
		LogUtil.i(TAG_NAME, "");
	}

	@Override
	public void recvOrderReListen(int quality){
		LogUtil.i(TAG_NAME, "");
		// The delegate only learns that the view quality changed and can read the value through
		// getViewQuality.
		delegate.liveChatServiceDidChangeViewQuality();
	}

	@Override
	public void recvReListenOK() {
		LogUtil.i(TAG_NAME, "");
	}

	@Override
	public void recvReListenFailed() {
		LogUtil.i(TAG_NAME, "");
	}

	@Override
	public void recvOtherFailed() {
		LogUtil.i(TAG_NAME, "");
		delegate.liveChatServiceDidReceiveStartError(LiveChatService.ERR_CODE_OTHER_FAILED);
	}

	@Override
	public void recvMsgMethodError() {
		LogUtil.i(TAG_NAME, "");
	}

	@Override
	public void registrationTimeout() {
		LogUtil.i(TAG_NAME, "");
		// After restartService one timeout initializes and registers again with the flag cleared,
		// so a second timeout reports ERR_CODE_REGISTRATION_TIMEOUT.
		if (willRestartIfTimeout) {
			initialize(false, false, delegate);
			startService();
		} else {
			delegate.liveChatServiceDidReceiveStartError(LiveChatService.ERR_CODE_REGISTRATION_TIMEOUT);
		}
	}

	@Override
	public void distributionnStartTimeout() {
		LogUtil.i(TAG_NAME, "");
	}

	@Override
	public void listenStartTimeout() {
		LogUtil.i(TAG_NAME, "");
	}

	@Override
	public void msgCallStateChanged() {
		LogUtil.i(TAG_NAME, "");
	}

	@Override
	public void msgDstrStateChanged() {
		LogUtil.i(TAG_NAME, "");
	}

	@Override
	public void msgViewStateChanged() {
		LogUtil.i(TAG_NAME, "");
	}

	@Override
	public void msgSocketError() {
		LogUtil.i(TAG_NAME, "");
		delegate.liveChatServiceDidReceiveStartError(LiveChatService.ERR_CODE_MSG_SERVER_FAILED);
	}

	@Override
	public void dstrStartError() {
		LogUtil.i(TAG_NAME, "");
		delegate.liveChatServiceDidReceiveStartError(LiveChatService.ERR_CODE_DSTR_SERVER_FAILED);
	}

	@Override
	public void viewStartError() {
		LogUtil.i(TAG_NAME, "");
		delegate.liveChatServiceDidReceiveStartError(LiveChatService.ERR_CODE_VIEW_SERVER_FAILED);
	}

	@Override
	public void msgSocketStopped() {
		LogUtil.i(TAG_NAME, "");
		delegate.liveChatServiceDidReceiveEnd(
				LiveChatService.END_REASON_CODE_MSG_SOCKET_STOPPED);
	}

	@Override
	public void videoRecvSocketStopped() {
		LogUtil.i(TAG_NAME, "");
		// The receiving-video socket maps to the view reason and the sending socket to the
		// distribution reason, while a stopped audio receive socket is only logged.
		delegate.liveChatServiceDidReceiveEnd(END_REASON_CODE_VIEW_SOCKET_STOPPED);
	}

	@Override
	public void audioRecvSocketStopped() {
		LogUtil.i(TAG_NAME, "");
	}

	@Override
	public void videoSendSocketStopped() {
		LogUtil.i(TAG_NAME, "");
		delegate.liveChatServiceDidReceiveEnd(
				LiveChatService.END_REASON_CODE_DSTR_SOCKET_STOPPED);
	}

	@Override
	public void videoDataRecved() {
		LogUtil.i(TAG_NAME, "");
	}

	@Override
	public void audioDataRecved() {
		LogUtil.i(TAG_NAME, "");
	}

	@Override
	public void recvOpenDistribution(final MsgInfo msgInfo) {
		LogUtil.i(TAG_NAME, "");
		// Opening runs on the handler thread, and the manager is checked again when the task runs
		// because stopService may have cleared it in between; the message supplies port and codec
		// while the host is the message server.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (manager != null) {
					manager.openImageDistribution(msgInfo.getUsername(),
							msgServerAddress, msgInfo.getVideoPort(),
							msgInfo.getVideoCodecType());
				}
			}
		});
	}

	@Override
	public void recvCloseDistribution() {
		LogUtil.i(TAG_NAME, "");
	}

	@Override
	public void recvOpenLiveView(final MsgInfo msgInfo) {
		LogUtil.i(TAG_NAME, "");
		// Same handler path as distribution, with both user names taken from the message.
		handler.post(new Runnable() {
			@Override
			public void run(){
				if (manager != null) {
					manager.openImageLiveView(msgInfo.getUsername(), msgInfo.getToUserName(),
							msgServerAddress, msgInfo.getVideoPort(),
							msgInfo.getVideoCodecType());
				}
			}
		});
	}

	@Override
	public void recvCloseLiveView() {
		LogUtil.i(TAG_NAME, "");
	}

	@Override
	public void recvChgViewQuality(boolean upQuality) {
		// Only a rise in quality triggers a re-listen; a drop is ignored.
		if (upQuality) {
            manager.liveImageReListen(1002);
		}
	}

	@Override
	public void recvDrawPlayerView(byte[] jpegData) {
		// Player-view frames go to the view callback and recorder-view frames to the distribution
		// callback.
		delegate.liveChatServiceDidReceiveViewData(jpegData);
	}

	@Override
	public void recvDrawRecorderView(byte[] jpegData) {
		delegate.liveChatServiceDidReceiveDstrData(jpegData);
	}
}
