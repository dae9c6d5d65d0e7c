/*
 * Runs one client's side of a line-based text signalling protocol over a TCP socket. A background
 * thread connects, polls the socket's receive queue, cuts each chunk into messages and reads each
 * start line and header value. It then drives three state fields (call, distribution and viewing)
 * and reports events through static LiveChatCallback_v2 methods. The public msg* methods check and
 * move the same state fields and send requests through sendMsg, which writes the format the parser
 * reads. Several requests start a watcher thread that waits 3000 ms and rolls the state back if no
 * server reply has moved it on. Username and password must be set before msgRegister, and any send
 * made before the receive thread has created the socket is dropped with a log line.
 */
package jp.co.bravino.LiveChatService;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import jp.co.bravino.LiveChatApi.LiveChatConst;
import jp.co.bravino.SocketCtrler.TcpSocketCtrler;
import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.Util.NetworkUtil;

/**
 * メッセージ制御コントローラ<br>
 * 
 */
public class MsgCtrler_v2 {

	// ログタグ
	private static final String TAG_NAME = "MsgCtrler_v2";

	/** スリープ時間　サーバレスポンス待機（ミリ秒） */
	private static final int SLEEP_TIME_WAIT_SERV_RESPONSE = 3000;
	/** スリープ時間　受信メッセージ無し待機（ミリ秒） */
	private static final int SLEEP_TIME_WAIT_RECV_MSG = 100;
	
	// メッセージコード
	private static final String MSG_REGAX = "\r\n";
	/**
	 * Header prefixes written by sendMsg and searched by the getMsg* parsers; each parser takes
	 * the first occurrence anywhere in a message, and the value is the text after the prefix up to
	 * the next CRLF.
	 */
	private static final String MSG_FROM = "From: ";
	private static final String MSG_TO = "To: ";
	private static final String MSG_AUTHORIZATION = "Authorization: ";
	private static final String MSG_CALL_ID = "Call-ID: ";
	private static final String MSG_CONTEXT = "Context: ";
	private static final String MSG_NETWORK_STATUS = "NetworkST: ";
	private static final String MSG_DEVICE = "Device: ";
	private static final String MSG_M = "m=";
	/**
	 * Port line of a received message, e.g. "m=video 5004", read by getMsgVideoPort.
	 */
	private static final String MSG_M_VIDEO = "m=video ";
	private static final String MSG_A = "a=";
	/**
	 * Codec line, written by sendMsg for every request and read by getMsgVideoCodec, e.g. "a=video
	 * 2" gives 2.
	 */
	private static final String MSG_A_VIDEO = "a=video ";
	private static final String MSG_VIDEO = "video ";
	/**
	 * Time line read by getT; its first space-separated token is the limit in seconds and its
	 * second the max talk value, e.g. "t=60 3".
	 */
	private static final String MSG_T = "t=";

	/**
	 * Both limits are handed to the TcpSocketCtrler constructor; the read size is 1024 * 10 =
	 * 10240 bytes.
	 */
	private static final int MAX_QUEUE_LEN = 10;
	private static final int MAX_READ_LEN = 1024 * 10;

	// TCPソケット
	private TcpSocketCtrler msgSocket;

	// 現在の状態
	private int videoCodecTypeDstr = 0;
	/**
	 * Viewing codec: msgListenStart sends it in its request, and LISTENSTART_OK and
	 * ORDER_RE_LISTEN overwrite it from the received a=video line.
	 */
	private int videoCodecTypeView = 0;
	/**
	 * Chooses what stopTalk ends; only setMsgType changes it, so callers must set it before a BYE
	 * or CANCEL arrives or msgBye or msgCancel is called, or stopTalk only logs an error.
	 */
	private LiveChatConst.MSG_TYPE msgType = LiveChatConst.MSG_TYPE.TYPE_NULL;
	/**
	 * Call state: NULL until registration, REGISTER while waiting for REGIST_OK, IDLE when free,
	 * WAIT_BUSY while a call is offered in either direction, and BUSY once accepted. The receive
	 * thread, the caller's thread and the watcher threads all read and write it.
	 */
	private LiveChatConst.MSG_CALL_STATE msgState = LiveChatConst.MSG_CALL_STATE.STATE_NULL;
	/**
	 * Distribution state: IDLE, then WAIT_DSTR after msgDistributionStart, then DSTR after
	 * DISTRIBUTIONSTART_OK; msgDistributionStop returns it to IDLE.
	 */
	private LiveChatConst.MSG_DSTR_STATE dstrState = LiveChatConst.MSG_DSTR_STATE.STATE_IDLE;
	/**
	 * Viewing state, moved the same way by msgListenStart, LISTENSTART_OK and msgListenStop.
	 */
	private LiveChatConst.MSG_VIEW_STATE viewState = LiveChatConst.MSG_VIEW_STATE.STATE_IDLE;

	/**
	 * Sampled once, right after the socket connects; msgRegister sends it as NetworkST 1 or 0.
	 */
	private boolean isWifi;
	private String username;
	private String pass;
	/**
	 * Set true by the receive thread only after connect succeeds; stop clears it, which ends the
	 * loop once the current chunk is done.
	 */
	private boolean running ;

	/**
	 * 
	 * @param address
	 * @param port
	 */
	public MsgCtrler_v2(String address, int port) {
		// The constructor returns at once; connecting and receiving happen on the thread that
		// start creates, and failures reach the app only through callbacks.
		start(address, port);
	}

	/**
	 * 
	 * @param username
	 */
	public void setUserName(String username) {
		// Sent in the From header of every request and put into the MsgInfo for distribution and
		// viewing starts; set it before msgRegister.
		this.username = username;
	}

	/**
	 * 
	 * @param pass
	 */
	public void setPass(String pass) {
		// Sent only by msgRegister, in the Authorization header, and masked by sendMsg in the log.
		this.pass = pass;
	}

	/**
	 * 
	 * @param videoCodecType
	 */
	public void setVideoCodecTypeDstr(int videoCodecType) {
		this.videoCodecTypeDstr = videoCodecType;
	}

	/**
	 * 
	 * @return
	 */
	public int getVideoCodecTypeDstr() {
		return videoCodecTypeDstr;
	}

	/**
	 * 
	 * @param videoCodecType
	 */
	public void setVideoCodecTypeView(int videoCodecType) {
		this.videoCodecTypeView = videoCodecType;
	}

	/**
	 * 
	 * @return
	 */
	public int getVideoCodecTypeView() {
		return videoCodecTypeView;
	}

	/**
	 * 
	 * @param msgState
	 */
	public void setMsgState(LiveChatConst.MSG_CALL_STATE msgState) {
		this.msgState = msgState;
	}

	/**
	 * 
	 * @return
	 */
	public LiveChatConst.MSG_CALL_STATE getMsgState() {
		return msgState;
	}

	/**
	 * 
	 * @param dstrState
	 */
	public void setDstrState(LiveChatConst.MSG_DSTR_STATE dstrState) {
		this.dstrState = dstrState;
	}

	/**
	 * 
	 * @return
	 */
	public LiveChatConst.MSG_DSTR_STATE getDstrState() {
		return dstrState;
	}

	/**
	 * 
	 * @param viewState
	 */
	public void setViewState(LiveChatConst.MSG_VIEW_STATE viewState) {
		this.viewState = viewState;
	}

	/**
	 * 
	 * @return
	 */
	public LiveChatConst.MSG_VIEW_STATE getViewState() {
		return viewState;
	}

	/**
	 * 
	 * @param msgType
	 */
	public void setMsgType(LiveChatConst.MSG_TYPE msgType) {
		this.msgType = msgType;
	}

	/**
	 * 
	 * @return
	 */
	public LiveChatConst.MSG_TYPE getMsgType() {
		return msgType;
	}

	/**
	 * 
	 * @param address
	 * @param port
	 */
	private void start(final String address, final int port) {
		LogUtil.i(TAG_NAME, "start");
		// One thread does both the setup and the receive loop, so received messages are handled
		// strictly in arrival order and every callback from the loop runs on this thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String messages;
				try {
					// A connect failure calls onMsgSocketError and ends the thread without
					// entering the loop; a NullPointerException during setup is only logged and
					// gives no callback.
					msgSocket = new TcpSocketCtrler(address, port, MAX_QUEUE_LEN, MAX_READ_LEN, null);
					if (msgSocket == null) {
						LogUtil.i(TAG_NAME, "start failed : msgSocket is null");
						LiveChatCallback_v2.onMsgSocketError();
						return;
					}
					if (!msgSocket.connect()) {
						LogUtil.i(TAG_NAME, "start failed : msgSocket not connect");
						LiveChatCallback_v2.onMsgSocketError();
						return;
					}
					msgSocket.start();
					isWifi = NetworkUtil.connectedWithWifi();
					LogUtil.i(TAG_NAME, "connectedWithWifi =" + isWifi);
					running = true;
				} catch (NullPointerException e1) {
					LogUtil.i(TAG_NAME, "start failed : NullPointerException");
					e1.printStackTrace();
					return;
				}
				LogUtil.i(TAG_NAME, "start success");
				try {
					// Each turn takes at most one chunk from the receive queue; an empty queue
					// means a 100 ms sleep, and a stopped or missing socket calls stop and exits.
					while (running) {
						if (msgSocket == null) {
							LogUtil.i(TAG_NAME, "recv failed : msgSocket is null");
							stop();
							return;
						}
						if (!msgSocket.isRunning()) {
							LogUtil.i(TAG_NAME, "recv failed : msgSocket is not Running");
							stop();
							return;
						}

						// Each chunk is decoded and split on its own, so the loop relies on a
						// chunk holding whole messages; text cut across two chunks is handled as
						// two separate pieces.
						byte[] bytes = msgSocket.getRecvQueue().queueDequeue();
						if (bytes == null) {
							try {
								Thread.sleep(SLEEP_TIME_WAIT_RECV_MSG);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}

						try {
							// A decoding failure drops just this chunk.
							messages = new String(bytes, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							continue;
						}

						// Messages end with three CRLFs, so "CALL\r\nFrom:
						// a\r\n\r\n\r\nQUALIFY..." yields two entries; null means the chunk held
						// only separators.
						String[] messageList = getMessageList(messages);
						if (messageList == null) {
							continue;
						}

						LogUtil.v(TAG_NAME, "messageList length:" + messageList.length);

						for (int i = 0; i < messageList.length; i++) {
							// コンソールにメッセージ出力
							String message = messageList[i];
							// The start line is matched against the method names below; a piece
							// that begins with a CRLF gives an empty start line and falls through
							// to the final else.
							String startLine = getMsgMethodType(message);
							// A piece of line breaks only, e.g. one more after a message's three, is
							// no message.
							if (startLine == null) {
								continue;
							}
							LogUtil.d(TAG_NAME, "recvMsg--------------->");
							LogUtil.d(TAG_NAME, message);
							LogUtil.d(TAG_NAME, "<---------------");
							// Every header value is parsed for each message whatever its type;
							// missing ones come back as null or -1.
							String from = getMsgFrom(message);
							String to = getMsgTo(message);
							int videoPort = getMsgVideoPort(message);
							int videoCodec = getMsgVideoCodec(message);
							int limitSec = getMsgLimitSec(message);
							int maxTalk = getMsgMaxTalk(message);

							// PING(QUALIFY)・ PONG(QUALIFY_OK)表示無し
							if (!startLine.equals(LiveChatConst.MSG_METHOD_TYPE.QUALIFY.toString())) {
								LogUtil.v(TAG_NAME, "startLine:" + startLine);
								LogUtil.v(TAG_NAME, "From:" + from);
								LogUtil.v(TAG_NAME, "To:" + to);
								LogUtil.v(TAG_NAME, "videoPort:" + videoPort);
								LogUtil.v(TAG_NAME, "videoCodec:" + videoCodec);
								LogUtil.v(TAG_NAME, "limiSec:" + limitSec);
								LogUtil.v(TAG_NAME, "maxTalk:" + maxTalk);
							}

							// Each reply branch first checks the state field the reply belongs to;
							// a reply arriving in another state is only logged, so a REGIST_OK
							// that comes after the timeout has reset the state to NULL has no
							// effect.
							if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.REGIST_OK.toString())) {
								// 登録成功
								LogUtil.i(TAG_NAME, "onRecvRegistrationOK");
								if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_REGISTER)) {
									setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_IDLE);
									LiveChatCallback_v2.onRecvRegistrationOK();
								} else {
									LogUtil.i(TAG_NAME, "state is " + getMsgState());
								}
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.REGIST_FAILED.toString())) {
								// 登録失敗
								LogUtil.i(TAG_NAME, "onRecvRegistrationFailed");
								// A failure resets the state to NULL from any state, so
								// msgRegister may be called again.
								setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_NULL);
								LiveChatCallback_v2.onRecvRegistrationFailed();
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.NOT_REGIST.toString())) {
								// 未登録
								LogUtil.i(TAG_NAME, "onRecvNotRegistration");
								LiveChatCallback_v2.onRecvNotRegistration();
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.CALL.toString())) {
								// 相手からの呼び出し
								LogUtil.i(TAG_NAME, "onRecvCall");
								// Only an idle client takes an incoming call; in any other state a
								// BUSY reply goes back to the caller, with no state change and no
								// callback.
								if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_IDLE)) {
									setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY);
									LiveChatCallback_v2.onRecvCall(from);
								} else {
									msgBusy(from);
								}
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.CALL_OK.toString())) {
								// 呼び出し成功
								LogUtil.i(TAG_NAME, "onRecvCallOK");
								LiveChatCallback_v2.onRecvCallOK();
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.CALL_FAILED.toString())) {
								// 呼び出し失敗
								LogUtil.i(TAG_NAME, "onRecvCallFailed");
								if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)) {
									setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_IDLE);
									LiveChatCallback_v2.onRecvCallFailed();
								} else {
									LogUtil.i(TAG_NAME, "state is " + getMsgState());
								}
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.ACCEPT.toString())) {
								// 応答
								LogUtil.i(TAG_NAME, "onRecvAccept");
								// ACCEPT and ACCEPT_OK both move WAIT_BUSY to BUSY; msgAccpet
								// leaves the state at WAIT_BUSY so that a reply like this one can
								// complete it.
								if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)) {
									setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_BUSY);
									LiveChatCallback_v2.onRecvAccept(from);
								} else {
									LogUtil.i(TAG_NAME, "state is " + getMsgState());
								}
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.ACCEPT_OK.toString())) {
								// 応答
								LogUtil.i(TAG_NAME, "onRecvAcceptOK");
								if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)) {
									setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_BUSY);
									LiveChatCallback_v2.onRecvAcceptOK();
								} else {
									LogUtil.i(TAG_NAME, "state is " + getMsgState());
								}
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.ACCEPT_FAILED.toString())) {
								// 応答
								LogUtil.i(TAG_NAME, "onRecvAcceptFailed");
								if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)) {
									setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_IDLE);
									LiveChatCallback_v2.onRecvAcceptFailed();
								} else {
									LogUtil.i(TAG_NAME, "state is " + getMsgState());
								}
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.BYE.toString())) {
								// 切断
								LogUtil.i(TAG_NAME, "onRecvBye");
								// BYE ends the talk from any non-idle state; stopTalk gets the
								// sender (From) of the incoming message, the peer, and chooses what
								// to stop from msgType alone.
								if (!getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_IDLE)) {
									setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_IDLE);
									stopTalk(from);
									LiveChatCallback_v2.onRecvBye();
								} else {
									LogUtil.i(TAG_NAME, "state is " + getMsgState());
								}
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.BYE_OK.toString())) {
								// 切断成功
								LogUtil.i(TAG_NAME, "onRecvByeOK");
								LiveChatCallback_v2.onRecvByeOK();
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.BYE_FAILED.toString())) {
								// 切断失敗
								LogUtil.i(TAG_NAME, "onRecvByeFailed");
								LiveChatCallback_v2.onRecvByeFailed();
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.CANCEL.toString())) {
								// 切断
								LogUtil.i(TAG_NAME, "onRecvCancel");
								// CANCEL is handled the same way as BYE: any non-idle state goes
								// to IDLE and stopTalk ends the media toward the sender.
								if (!getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_IDLE)) {
									setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_IDLE);
									stopTalk(from);
									LiveChatCallback_v2.onRecvCancel();
								} else {
									LogUtil.i(TAG_NAME, "state is " + getMsgState());
								}
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.CANCEL_OK.toString())) {
								// 切断成功
								LogUtil.i(TAG_NAME, "onRecvCancelOK");
								LiveChatCallback_v2.onRecvCancelOK();
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.CANCEL_FAILED.toString())) {
								// 切断失敗
								LogUtil.i(TAG_NAME, "onRecvCancelFailed");
								LiveChatCallback_v2.onRecvCancelFailed();
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.DISTRIBUTIONSTART_OK.toString())) {
								// 配信開始成功
								LogUtil.i(TAG_NAME, "onRecvDistributionStartOK");
								// The server's reply carries the port and codec to use; they are
								// passed to onStartDistribution in a MsgInfo, and the codec is
								// stored for later reads.
								if (getDstrState().equals(LiveChatConst.MSG_DSTR_STATE.STATE_WAIT_DSTR)) {
									setDstrState(LiveChatConst.MSG_DSTR_STATE.STATE_DSTR);
									// 配信開始処理起動
									MsgInfo msgInfo = new MsgInfo();
									msgInfo.setUsername(username);
									msgInfo.setVideoPort(videoPort);
									msgInfo.setVideoCodecType(videoCodec);
									startDistribution(msgInfo);
									setVideoCodecTypeDstr(videoCodec);
									LiveChatCallback_v2.onRecvDistributionStartOK();
								} else {
									LogUtil.i(TAG_NAME, "state is " + getDstrState());
								}
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.DISTRIBUTIONSTART_FAILED
									.toString())) {
								// 配信開始失敗
								LogUtil.i(TAG_NAME, "onRecvDistributionStartFailed");
								if (getDstrState().equals(LiveChatConst.MSG_DSTR_STATE.STATE_WAIT_DSTR)) {
									setDstrState(LiveChatConst.MSG_DSTR_STATE.STATE_IDLE);
									LiveChatCallback_v2.onRecvDistributionStartFailed();
								} else {
									LogUtil.i(TAG_NAME, "state is " + getMsgState());
								}
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.DISTRIBUTIONSTOP_OK.toString())) {
								// 配信停止成功
								LogUtil.i(TAG_NAME, "onRecvDistributionStopOK");
								LogUtil.i(TAG_NAME, "state is " + getMsgState());
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.DISTRIBUTIONSTOP_FAILED
									.toString())) {
								// 配信停止失敗
								LogUtil.i(TAG_NAME, "onRecvDistributionStopFailed");
								LiveChatCallback_v2.onRecvDistributionStopFailed();
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.LISTENSTART_OK.toString())) {
								// 視聴開始成功
								LogUtil.i(TAG_NAME, "onRecvListenStartOK");
								// The MsgInfo given to onStartLiveView also names the reply's From
								// as the peer, besides the received port and codec.
								if (getViewState().equals(LiveChatConst.MSG_VIEW_STATE.STATE_WAIT_VIEW)) {
									setViewState(LiveChatConst.MSG_VIEW_STATE.STATE_VIEW);
									// 視聴開始処理起動
									MsgInfo msgInfo = new MsgInfo();
									msgInfo.setUsername(username);
									msgInfo.setToUserName(from);
									msgInfo.setVideoPort(videoPort);
									msgInfo.setVideoCodecType(videoCodec);
									startLiveView(msgInfo);
									setVideoCodecTypeView(videoCodec);
									LiveChatCallback_v2.onRecvListenStartOK();
								} else {
									LogUtil.i(TAG_NAME, "state is " + getMsgState());
								}
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.LISTENSTART_FAILED.toString())) {
								// 視聴開始失敗
								LogUtil.i(TAG_NAME, "onRecvListenStartFailed");
								if (getViewState().equals(LiveChatConst.MSG_VIEW_STATE.STATE_WAIT_VIEW)) {
									setViewState(LiveChatConst.MSG_VIEW_STATE.STATE_IDLE);
									LiveChatCallback_v2.onRecvListenStartFailed();
								} else {
									LogUtil.i(TAG_NAME, "state is " + getMsgState());
								}
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.LISTENSTOP_OK.toString())) {
								// 視聴停止成功
								LogUtil.i(TAG_NAME, "onRecvListenStopOK");
								LiveChatCallback_v2.onRecvListenStopOK();
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.LISTENSTOP_FAILED.toString())) {
								// 視聴停止失敗
								LogUtil.i(TAG_NAME, "onRecvListenStopFailed");
								LiveChatCallback_v2.onRecvListenStopFailed();
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.LIVETALK_CALL.toString())) {
								// 相手からの配信呼び出し開始
								LogUtil.i(TAG_NAME, "onRecvLivetalkCall");
								// Same rule as for CALL: only IDLE moves to WAIT_BUSY, and any
								// other state answers BUSY.
								if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_IDLE)) {
									setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY);
									LiveChatCallback_v2.onRecvLivetalkCall(from);
								} else {
									msgBusy(from);
								}
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.LIVETALK_CALL_OK.toString())) {
								// 配信呼び出し成功
								LogUtil.i(TAG_NAME, "onRecvLivetalkCallOK");
								LiveChatCallback_v2.onRecvLivetalkCallOK();
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.LIVETALK_CALL_FAILED.toString())) {
								// 配信呼び出し失敗
								LogUtil.i(TAG_NAME, "onRecvLivetalkCallFailed");
								// msgLivetalkCall started a distribution before sending
								// LIVETALK_CALL, so a failed call stops that distribution before
								// the call state goes back to IDLE.
								if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)) {
									msgDistributionStop();
									setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_IDLE);
									LiveChatCallback_v2.onRecvLivetalkCallFailed();
								} else {
									LogUtil.i(TAG_NAME, "state is " + getMsgState());
								}
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.LIVETALK_ACCEPT.toString())) {
								// 配信呼び出し応答
								LogUtil.i(TAG_NAME, "onRecvLivetalkAccept");
								// On acceptance this client also starts viewing the peer by
								// sending LISTENSTART to From, and it passes the t= values as
								// strings. For example, "t=60 3" gives limitsec "60" and maxtalk
								// "3", and a missing t= line gives "-1" for both.
								if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)) {
									setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_BUSY);
									// 視聴開始
									msgListenStart(from);
									// 制限時間設定
									HashMap<String, String> talkInfo = new HashMap<String, String>();
									talkInfo.put("from", from);
									talkInfo.put("limitsec", String.valueOf(limitSec));
									talkInfo.put("maxtalk", String.valueOf(maxTalk));
									// 配信呼び出し成功通知
									LiveChatCallback_v2.onRecvLivetalkAccept(talkInfo);
								} else {
									LogUtil.i(TAG_NAME, "state is " + getMsgState());
								}
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.LIVETALK_ACCEPT_OK.toString())) {
								// 配信呼び出し応答
								LogUtil.i(TAG_NAME, "onRecvLivetalkAcceptOK");
								// Same steps as LIVETALK_ACCEPT, run for the OK reply that follows
								// msgLivetalkAccept.
								if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)) {
									setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_BUSY);
									// 視聴開始
									msgListenStart(from);
									// 制限時間設定
									HashMap<String, String> talkInfo = new HashMap<String, String>();
									talkInfo.put("from", from);
									talkInfo.put("limitsec", String.valueOf(limitSec));
									talkInfo.put("maxtalk", String.valueOf(maxTalk));
									// 配信呼び出し成功通知
									LiveChatCallback_v2.onRecvLivetalkAcceptOK(talkInfo);
								} else {
									LogUtil.i(TAG_NAME, "state is " + getMsgState());
								}
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.LIVETALK_ACCEPT_FAILED
									.toString())) {
								// 配信呼び出し応答
								LogUtil.i(TAG_NAME, "onRecvLivetalkAcceptFailed");
								if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)) {
									setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_IDLE);
									LiveChatCallback_v2.onRecvLivetalkAcceptFailed();
								} else {
									LogUtil.i(TAG_NAME, "state is " + getMsgState());
								}
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.QUALIFY.toString())) {
								// PING
								msgQualifyOK();
								LiveChatCallback_v2.onRecvQualify();
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.ORDER_RE_DISTRIBUTION.toString())) {
								// 配信再開指示
								LogUtil.d(TAG_NAME, "onRecvOrderReDistribution");
								// The order is answered with RE_DISTRIBUTION carrying the order's
								// codec, which is sent only while distributing; the stored
								// distribution codec changes only when RE_DISTRIBUTION_OK arrives.
								msgReDistribution(videoCodec);
								LiveChatCallback_v2.onRecvOrderReDistribution(0, videoCodec);
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.RE_DISTRIBUTION_OK.toString())) {
								// 配信再開成功
								LogUtil.d(TAG_NAME, "onRecvReDistributionOK");
								setVideoCodecTypeDstr(videoCodec);
								LiveChatCallback_v2.onRecvReDistributionOK();
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.RE_DISTRIBUTION_FAILED
									.toString())) {
								// 配信再開失敗
								LogUtil.d(TAG_NAME, "onRecvReDistributionFailed");
								LiveChatCallback_v2.onRecvReDistributionFailed();
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.ORDER_RE_LISTEN.toString())) {
								// 視聴再開指示
								LogUtil.d(TAG_NAME, "onRecvOrderReListen");
								// Unlike the distribution order, the viewing codec is stored at
								// once and no request is sent here; msgReListen is the public way
								// to send RE_LISTEN.
								setVideoCodecTypeView(videoCodec);
								LiveChatCallback_v2.onRecvOrderReListen(0, videoCodec);
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.RE_LISTEN_OK.toString())) {
								// 視聴再開成功
								LogUtil.d(TAG_NAME, "onRecvReListenOK");
								LiveChatCallback_v2.onRecvReListenOK();
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.RE_LISTEN_FAILED.toString())) {
								// 視聴再開失敗
								LogUtil.d(TAG_NAME, "onRecvReListenFailed");
								LiveChatCallback_v2.onRecvReListenFailed();
							} else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.OTHER_FAILED.toString())) {
								// 失敗
								LogUtil.i(TAG_NAME, "onRecvOtherFailed");
								LiveChatCallback_v2.onRecvOtherFailed();
							} else {
								// Any start line not matched above, including an empty one, ends
								// up here.
								LogUtil.i(TAG_NAME, "onRecvOtherStartLine");
								LiveChatCallback_v2.onRecvOtherMethodType();
							}

						}
						// The loop also pauses 100 ms after each handled chunk, so at most about
						// ten chunks a second are drained.
						try {
							Thread.sleep(SLEEP_TIME_WAIT_RECV_MSG);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception ex) {
					// Any runtime exception, including one thrown from a callback, ends the loop,
					// and finally then calls stop.
					ex.printStackTrace();
				} finally {
					stop();
				}
			}

		}).start();
	}

	/**
	 * 
	 */
	public void stop() {
		// May be called from any thread. It clears running so the receive loop ends and asks the
		// socket to stop, and it always fires onStoppedMsgSocket. That holds even when no socket
		// was created yet, because the NullPointerException is caught.
		LogUtil.i(TAG_NAME, "stop------------->");
		try {
			running = false;
			msgSocket.stopRunning();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			LogUtil.i(TAG_NAME, "<-------------stop");
			LiveChatCallback_v2.onStoppedMsgSocket();
		}
	}

	/**
	 * 
	 * @param to
	 */
	private void stopTalk(String to) {

		// Ends this side's media for a closing talk: a client of type TYPE_DSTR stops viewing the
		// peer and one of type TYPE_VIEW stops its distribution, each sending its own stop
		// request.
		LogUtil.i(TAG_NAME, "stopTalk()" + getMsgType());

		if (getMsgType().equals(LiveChatConst.MSG_TYPE.TYPE_DSTR)) {
			msgListenStop(to);
		} else if (getMsgType().equals(LiveChatConst.MSG_TYPE.TYPE_VIEW)) {
			msgDistributionStop();
		} else {
			LogUtil.e(TAG_NAME, "msgType is none ");
		}

	}

	/**
	 * 配信開始
	 * 
	 * @param msgInfo
	 */
	private void startDistribution(MsgInfo msgInfo) {
		LogUtil.i(TAG_NAME, "startDistribution()");

		// Media start and stop are left to the app: these four helpers only log and forward to the
		// callbacks.
		LiveChatCallback_v2.onStartDistribution(msgInfo);
	}

	/**
	 * 配信停止
	 */
	private void stopDistribution() {
		LogUtil.i(TAG_NAME, "stopDistribution()");

		LiveChatCallback_v2.onStopDistribution();
	}

	/**
	 * 視聴開始
	 * 
	 * @param msgInfo
	 */
	private void startLiveView(MsgInfo msgInfo) {
		LogUtil.i(TAG_NAME, "startView()");

		LiveChatCallback_v2.onStartLiveView(msgInfo);

	}

	/**
	 * 視聴停止
	 */
	private void stopLiveView() {
		LogUtil.i(TAG_NAME, "stopView()");

		LiveChatCallback_v2.onStopLiveView();
	}

	/**
	 * SIP送信
	 * 
	 * @param msgInfo
	 */
	private void sendMsg(MsgInfo msgInfo) {
		// Every request carries the same header set in the same order; fields that the MsgInfo was
		// not given are still written, with whatever its getters return.
		try {
			if (msgSocket == null) {
				LogUtil.i(TAG_NAME, "sendMsg failed: msgSocket is null");
				return;
			}
			String msg;

			// generate upper messages

			// first line ( start line )
			msg = msgInfo.getMethodType().name() + MSG_REGAX;

			// User Name
			msg += MSG_FROM + msgInfo.getUsername() + MSG_REGAX;

			// To name
			msg += MSG_TO + msgInfo.getToUserName() + MSG_REGAX;

			// password
			msg += MSG_AUTHORIZATION + msgInfo.getPass() + MSG_REGAX;

			// generate under messages
			msg += MSG_REGAX;

			// Call-ID
			msg += MSG_CALL_ID + msgInfo.getCallID() + MSG_REGAX;

			// Context
			msg += MSG_CONTEXT + msgInfo.getContext() + MSG_REGAX;

			// Network Status
			msg += MSG_NETWORK_STATUS + msgInfo.getIsWifi() + MSG_REGAX;
			
			// Device
			msg += MSG_DEVICE + "android" + MSG_REGAX;

			// Video Codec Type
			msg += MSG_A_VIDEO + msgInfo.getVideoCodecType() + MSG_REGAX;

			// The a=video line ends in one CRLF and these two add more, which gives the three-CRLF
			// terminator that getMessageList splits on; the extra CRLF after Authorization makes
			// only two in a row and does not split.
			msg += MSG_REGAX;
			msg += MSG_REGAX;
			// QUALIFY_OK replies are left out of the log, matching the receive side.
			if (!msgInfo.getMethodType().equals(LiveChatConst.MSG_METHOD_TYPE.QUALIFY_OK)) {
				LogUtil.d(TAG_NAME, "sendMsg--------------->");
				// パスワードはログに出さない
				LogUtil.d(TAG_NAME, msg.replace(MSG_AUTHORIZATION + msgInfo.getPass() + MSG_REGAX,
						MSG_AUTHORIZATION + "****" + MSG_REGAX));
				LogUtil.d(TAG_NAME, "<---------------");
			}
			// Sent as UTF-8 bytes; an encoding failure or NullPointerException is only logged, so
			// the caller is never told that a send was dropped.
			msgSocket.send(msg.getBytes("UTF8"));
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 登録処理実行
	 * 
	 * @param context
	 */
	public void msgRegister(String context) {
		// Registration is allowed from NULL or IDLE, so a registered client can register again;
		// the state moves to REGISTER before the send so that the REGIST_OK branch accepts the
		// reply.
		if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_NULL)
				|| getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_IDLE)) {
			setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_REGISTER);

			MsgInfo msgInfo = new MsgInfo();
			// メソッドタイプ設定 REGIST
			msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.REGIST);
			// ユーザー名設定
			msgInfo.setUsername(username);
			// パスワード設定
			msgInfo.setPass(pass);
			// Context設定
			msgInfo.setContext(context);
			// isWifi
			msgInfo.setIsWifi(isWifi ? "1" : "0");
			// 送信
			sendMsg(msgInfo);
			// ３秒経過しても登録状態ならタイムアウト処理
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The watcher checks, waits 3000 ms and checks again. If REGIST_OK or
					// REGIST_FAILED arrived in between, the state is no longer REGISTER and
					// nothing happens; otherwise it falls back to NULL and onRegistrationTimeout
					// fires.
					if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_REGISTER)) {
						try {
							Thread.sleep(SLEEP_TIME_WAIT_SERV_RESPONSE);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_REGISTER)) {
								LogUtil.i(TAG_NAME, "Registration TimeOut");
								setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_NULL);
								LiveChatCallback_v2.onRegistrationTimeout();
							}
						} catch (NullPointerException e) {
							LogUtil.i(TAG_NAME, "Registraiton NullPointer");
						}
					}
				}
			}).start();

		} else {
			LogUtil.i(TAG_NAME, "msgRegister failed: state is " + getMsgState());
			return;
		}
	}

	/**
	 * 呼び出し処理実行
	 * 
	 * @param to
	 */
	public void msgCall(String to) {
		// An outgoing call needs IDLE and claims WAIT_BUSY before sending, so a CALL that arrives
		// meanwhile is answered with BUSY.
		if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_IDLE)) {
			setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY);

		} else {
			LogUtil.i(TAG_NAME, "msgCall failed: state is " + getMsgState());
			return;
		}

		MsgInfo msgInfo = new MsgInfo();
		// メソッドタイプ設定 CALL
		msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.CALL);
		// ユーザー名設定
		msgInfo.setUsername(username);
		// 相手のユーザーを設定
		msgInfo.setToUserName(to);
		// 送信
		sendMsg(msgInfo);

	}

	/**
	 * 受話処理実行
	 * 
	 * @param to
	 */
	public void msgAccpet(String to) {
		// Accepting needs the offered state but leaves the state at WAIT_BUSY; the move to BUSY
		// comes with the reply.
		if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)) {

		} else {
			LogUtil.i(TAG_NAME, "msgAccpet failed: state is " + getMsgState());
			return;
		}

		MsgInfo msgInfo = new MsgInfo();
		// メソッドタイプ設定 ACCEPT
		msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.ACCEPT);
		// ユーザー名設定
		msgInfo.setUsername(username);
		// 相手のユーザーを設定
		msgInfo.setToUserName(to);

		// 送信
		sendMsg(msgInfo);
	}

	/**
	 * 通話終了実行
	 * 
	 * @param to
	 * @param callID
	 */
	public void msgBye(String to, String callID) {

		// Hanging up clears WAIT_BUSY or BUSY to IDLE, but stopTalk and the BYE send run in every
		// state.
		if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)
				|| getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_BUSY)) {
			setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_IDLE);
		}
		stopTalk(to);

		MsgInfo msgInfo = new MsgInfo();
		// メソッドタイプ設定 BYE
		msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.BYE);
		// ユーザー名設定
		msgInfo.setUsername(username);
		// 相手のユーザーを設定
		msgInfo.setToUserName(to);
		// コールID
		msgInfo.setCallID(callID);
		// 送信
		sendMsg(msgInfo);
	}

	/**
	 * 呼び出し取消実行
	 * 
	 * @param to
	 * @param callID
	 */
	public void msgCancel(String to, String callID) {

		// Cancel clears only WAIT_BUSY; like msgBye, it stops the media and sends in any state.
		if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)) {
			setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_IDLE);
		}
		stopTalk(to);

		MsgInfo msgInfo = new MsgInfo();
		// メソッドタイプ設定 CANCEL
		msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.CANCEL);
		// ユーザー名設定
		msgInfo.setUsername(username);
		// 相手のユーザーを設定
		msgInfo.setToUserName(to);
		// コールID
		msgInfo.setCallID(callID);
		// 送信
		sendMsg(msgInfo);
	}

	/**
	 * 受話不可実行
	 * 
	 * @param to
	 */
	public void msgBusy(String to) {

		// Sent with no state check or change; the receive loop uses it to refuse calls while not
		// IDLE.
		MsgInfo msgInfo = new MsgInfo();
		// メソッドタイプ設定 BUSY
		msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.BUSY);
		// ユーザー名設定
		msgInfo.setUsername(username);
		// 相手のユーザーを設定
		msgInfo.setToUserName(to);
		// 送信
		sendMsg(msgInfo);
	}

	/**
	 * 配信開始実行
	 * 
	 * @param videoCodecType
	 */
	public void msgDistributionStart(int videoCodecType) {
		// Only one distribution start may be pending or running at a time; a call made while the
		// state is WAIT_DSTR or DSTR is logged and dropped.
		if (getDstrState().equals(LiveChatConst.MSG_DSTR_STATE.STATE_IDLE)) {
			setDstrState(LiveChatConst.MSG_DSTR_STATE.STATE_WAIT_DSTR);
		} else {
			LogUtil.i(TAG_NAME, "msgDistributionStart failed: state is " + getDstrState());
			return;
		}

		MsgInfo msgInfo = new MsgInfo();
		// メソッドタイプ設定 DISTRIBUTIONSTART
		msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.DISTRIBUTIONSTART);
		// ユーザー名設定
		msgInfo.setUsername(username);
		// Video Codec Type設定
		msgInfo.setVideoCodecType(videoCodecType);

		// 送信
		sendMsg(msgInfo);

		// Timeout watcher: if no reply has moved the state off WAIT_DSTR within 3000 ms,
		// msgDistributionStop sends DISTRIBUTIONSTOP and sets IDLE, and then
		// onDistributionStartTimeout fires.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (getDstrState().equals(LiveChatConst.MSG_DSTR_STATE.STATE_WAIT_DSTR)) {
					try {
						Thread.sleep(SLEEP_TIME_WAIT_SERV_RESPONSE);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {
						if (getDstrState().equals(LiveChatConst.MSG_DSTR_STATE.STATE_WAIT_DSTR)) {
							LogUtil.i(TAG_NAME, "DistributionStart TimeOut");
							msgDistributionStop();
							LiveChatCallback_v2.onDistributionStartTimeout();
						} else {
							LogUtil.i(TAG_NAME, "DistributionStart Success");
						}
					} catch (NullPointerException e) {
						LogUtil.i(TAG_NAME, "DistributionStart NullPointer");
					}
				}
			}
		}).start();
	}

	/**
	 * 配信停止実行
	 */
	public void msgDistributionStop() {
		// Stops the local media through the callback and resets the state before sending, in any
		// state, so it also serves as the rollback for a pending start.
		stopDistribution();
		setDstrState(LiveChatConst.MSG_DSTR_STATE.STATE_IDLE);

		MsgInfo msgInfo = new MsgInfo();
		// メソッドタイプ設定 DISTRIBUTIONSTOP
		msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.DISTRIBUTIONSTOP);
		// ユーザー名設定
		msgInfo.setUsername(username);
		// 送信
		sendMsg(msgInfo);
	}

	/**
	 * 視聴開始実行
	 * 
	 * @param to
	 */
	public void msgListenStart(final String to) {
		// The request carries the stored viewing codec rather than a parameter, so set it with
		// setVideoCodecTypeView first.
		if (getViewState().equals(LiveChatConst.MSG_VIEW_STATE.STATE_IDLE)) {
			setViewState(LiveChatConst.MSG_VIEW_STATE.STATE_WAIT_VIEW);
		} else {
			LogUtil.i(TAG_NAME, "msgListenStart failed: state is " + getViewState());
			return;
		}

		MsgInfo msgInfo = new MsgInfo();
		// メソッドタイプ設定 LISTENSTART
		msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.LISTENSTART);
		// ユーザー名設定
		msgInfo.setUsername(username);
		// 相手のユーザーを設定
		msgInfo.setToUserName(to);
		// Video Codec Type設定
		msgInfo.setVideoCodecType(videoCodecTypeView);

		// 送信
		sendMsg(msgInfo);

		// Same 3000 ms watcher as for distribution; a timeout calls msgListenStop toward the same
		// peer and then onListenStartTimeout.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (getViewState().equals(LiveChatConst.MSG_VIEW_STATE.STATE_WAIT_VIEW)) {
					try {
						Thread.sleep(SLEEP_TIME_WAIT_SERV_RESPONSE);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {
						if (getViewState().equals(LiveChatConst.MSG_VIEW_STATE.STATE_WAIT_VIEW)) {
							LogUtil.i(TAG_NAME, "ListenStart TimeOut");
							msgListenStop(to);
							LiveChatCallback_v2.onListenStartTimeout();
						} else {
							LogUtil.i(TAG_NAME, "ListenStart Success");
						}
					} catch (NullPointerException e) {
						LogUtil.i(TAG_NAME, "ListenStart NullPointer");
					}
				}
			}
		}).start();
	}

	/**
	 * 視聴停止実行
	 * 
	 * @param to
	 */
	public void msgListenStop(String to) {
		// Works like msgDistributionStop: the media goes off, the state goes to IDLE and then
		// LISTENSTOP is sent, whatever the state was.
		stopLiveView();
		setViewState(LiveChatConst.MSG_VIEW_STATE.STATE_IDLE);

		MsgInfo msgInfo = new MsgInfo();
		// メソッドタイプ設定 LISTENSTOP
		msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.LISTENSTOP);
		// ユーザー名設定
		msgInfo.setUsername(username);
		// 相手のユーザーを設定
		msgInfo.setToUserName(to);
		// 送信
		sendMsg(msgInfo);
	}

	/**
	 * 配信呼び出し処理実行
	 * 
	 * @param to
	 * @param videoCodecType
	 * @param callID
	 */
	public void msgLivetalkCall(String to, int videoCodecType, String callID) {
		LogUtil.i(TAG_NAME, "msgLivetalkCall");
		// A live talk call starts distributing first and calls afterwards. WAIT_BUSY is claimed
		// here, and the rest runs on a new thread so that the caller does not block through the
		// 3000 ms wait.
		if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_IDLE)) {
			setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY);

		} else {
			LogUtil.i(TAG_NAME, "msgLivetalkCall failed: state is " + getMsgState());
			return;
		}

		final String tTo = to;
		final String tCallID = callID;
		final int tVideoCodec = videoCodecType;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 配信開始
				msgDistributionStart(tVideoCodec);
				// サーバレスポンス待機
				try {
					Thread.sleep(SLEEP_TIME_WAIT_SERV_RESPONSE);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// LIVETALK_CALL is sent only if DISTRIBUTIONSTART_OK arrived within the wait;
				// otherwise the distribution is stopped and the call state goes back to IDLE. The
				// start's own watcher runs its 3000 ms timeout alongside this one.
				if (getDstrState().equals(LiveChatConst.MSG_DSTR_STATE.STATE_DSTR)) {
					// 配信開始で接続できた場合、呼び出し開始
					LogUtil.i(TAG_NAME, "msgLivetalkCall");
					MsgInfo msgInfo = new MsgInfo();
					// メソッドタイプ設定 LIVETALK_CALL
					msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.LIVETALK_CALL);
					// ユーザー名設定
					msgInfo.setUsername(username);
					// 相手のユーザーを設定
					msgInfo.setToUserName(tTo);
					// コールID
					msgInfo.setCallID(tCallID);
					// 送信
					sendMsg(msgInfo);
				} else {
					msgDistributionStop();
					setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_IDLE);
				}
			}
		}).start();
	}

	/**
	 * 配信呼び出し応答実行
	 * 
	 * @param to
	 * @param callID
	 */
	public void msgLivetalkAccept(String to, String callID) {

		// Needs WAIT_BUSY, which is set when LIVETALK_CALL arrives; BUSY follows only with
		// LIVETALK_ACCEPT_OK, whose branch also starts viewing the caller.
		if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)) {

		} else {
			LogUtil.i(TAG_NAME, "msgLivetalkAccept failed: state is " + getMsgState());
			return;
		}

		MsgInfo msgInfo = new MsgInfo();
		// メソッドタイプ設定 LIVETALK_ACCEPT
		msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.LIVETALK_ACCEPT);
		// ユーザー名設定
		msgInfo.setUsername(username);
		// 相手のユーザーを設定
		msgInfo.setToUserName(to);
		// コールID
		msgInfo.setCallID(callID);

		// 送信
		sendMsg(msgInfo);
	}

	/**
	 * 配信再開処理実行
	 * 
	 * @param videoCodecType
	 */
	public void msgReDistribution(int videoCodecType) {
		// Valid only while distributing; in any other state the request is dropped with a log
		// line. The new codec is stored only when RE_DISTRIBUTION_OK comes back.
		if (getDstrState().equals(LiveChatConst.MSG_DSTR_STATE.STATE_DSTR)) {

		} else {
			LogUtil.i(TAG_NAME, "msgReDistribution failed: state is " + getDstrState());
			return;
		}

		MsgInfo msgInfo = new MsgInfo();
		// メソッドタイプ設定 RE_DISTRIBUTION
		msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.RE_DISTRIBUTION);
		// ユーザー名設定
		msgInfo.setUsername(username);
		// Video Codec Type
		msgInfo.setVideoCodecType(videoCodecType);

		// 送信
		sendMsg(msgInfo);
	}

	/**
	 * 視聴再開処理実行
	 * 
	 * @param videoCodecType
	 */
	public void msgReListen(int videoCodecType) {
		// Valid only while viewing; unlike msgListenStart, it takes the codec from the argument.
		if (getViewState().equals(LiveChatConst.MSG_VIEW_STATE.STATE_VIEW)) {

		} else {
			LogUtil.i(TAG_NAME, "msgReListen failed: state is " + getViewState());
			return;
		}

		MsgInfo msgInfo = new MsgInfo();
		// メソッドタイプ設定 RE_LISTEN
		msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.RE_LISTEN);
		// ユーザー名設定
		msgInfo.setUsername(username);
		// Video Codec Type
		msgInfo.setVideoCodecType(videoCodecType);

		// 送信
		sendMsg(msgInfo);
	}

	/**
	 * 接続確認処理実行
	 */
	public void msgQualifyOK() {
		// The reply to a server QUALIFY ping; besides the method, it carries only the username.
		MsgInfo msgInfo = new MsgInfo();
		msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.QUALIFY_OK);
		msgInfo.setUsername(username);
		sendMsg(msgInfo);
	}

	/**
	 * 
	 * @param msg
	 * @return
	 */
	private String[] getMessageList(String msg) {
		// String.split drops trailing empty pieces, so a chunk that ends in the terminator gives
		// no empty last entry, and a chunk made only of separators gives an empty array and so
		// null.
		String regex = MSG_REGAX + MSG_REGAX + MSG_REGAX;
		String[] line = msg.split(regex);

		if (line.length == 0) {
			return null;
		}

		return line;
	}

	/**
	 * 
	 * @param msg
	 * @return
	 */
	private String getMsgMethodType(String msg) {
		// The start line is everything before the first CRLF, e.g. "REGIST_OK\r\nFrom: a" gives
		// "REGIST_OK"; a message made only of CRLFs splits to nothing and gives null.
		String[] line = msg.split(MSG_REGAX);

		if (line.length == 0) {
			return null;
		} else {
			return line[0];
		}
	}

	/**
	 * 
	 * @param msg
	 * @return
	 */
	private String getMsgFrom(String msg) {
		int index;
		// The first "From: " anywhere in the message wins, and its value runs to the next CRLF;
		// e.g. "From: alice\r\nTo: bob" gives "alice", and an absent header gives null.
		index = msg.indexOf(MSG_FROM);
		if (index == -1) {
			return null;
		}

		String[] line = msg.substring(index).split(MSG_REGAX);

		if (line.length == 0) {
			return null;
		} else {
			return line[0].replace(MSG_FROM, "");
		}
	}

	/**
	 * 
	 * @param msg
	 * @return
	 */
	private String getMsgTo(String msg) {
		int index;
		index = msg.indexOf(MSG_TO);
		if (index == -1) {
			return null;
		}

		String[] line = msg.substring(index).split(MSG_REGAX);

		if (line.length == 0) {
			return null;
		} else {
			// Same as getMsgFrom, e.g. "To: bob" gives "bob"; null when the header is absent.
			return line[0].replace(MSG_TO, "");
		}
	}

	/**
	 * 
	 * @param msg
	 * @return
	 */
	private int getMsgVideoPort(String msg) {
		int index;
		// Returns -1 when the line is absent or its value is not a number; trim allows spaces
		// around the value, e.g. "m=video 5004 " gives 5004.
		index = msg.indexOf(MSG_M_VIDEO);
		if (index == -1) {
			return -1;
		}

		String[] line = msg.substring(index).split(MSG_REGAX);

		if (line.length == 0) {
			return -1;
		} else {
			try {
				String temp = line[0].replace(MSG_M_VIDEO, "");
				return Integer.valueOf(temp.trim());
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return -1;
			}
		}
	}

	/**
	 * 
	 * @param msg
	 * @return
	 */
	private int getMsgVideoCodec(String msg) {
		int index;
		// Same scheme as the port: "a=video 2" gives 2, and an absent or non-numeric value gives
		// -1; received values are passed on to MsgInfo and the codec fields as they are.
		index = msg.indexOf(MSG_A_VIDEO);
		if (index == -1) {
			return -1;
		}

		String[] line = msg.substring(index).split(MSG_REGAX);

		if (line.length == 0) {
			return -1;
		} else {
			try {
				String temp = line[0].replace(MSG_A_VIDEO, "");
				return Integer.valueOf(temp.trim());
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return -1;
			}
		}
	}

	/**
	 * 
	 * @param msg
	 * @return
	 */
	private static int getMsgLimitSec(String msg) {

		// The first token of the t= value, e.g. "t=60 3" gives 60; an empty or non-numeric value
		// gives -1.
		String t = getT(msg);
		if (t != null) {
			String[] line = t.split(" ");
			if (line.length >= 1) {
				try {
					return Integer.valueOf(line[0].trim());
				} catch (NumberFormatException e) {
					e.printStackTrace();
					return -1;
				}
			}
		}
		return -1;
	}

	/**
	 * 
	 * @param msg
	 * @return
	 */
	private static int getMsgMaxTalk(String msg) {
		// The second token of the t= value, e.g. "t=60 3" gives 3, and "t=60" alone gives -1.
		String t = getT(msg);
		if (t != null) {
			String[] line = t.split(" ");
			if (line.length >= 2) {
				try {
					return Integer.valueOf(line[1].trim());
				} catch (NumberFormatException e) {
					e.printStackTrace();
					return -1;
				}
			}
		}
		return -1;
	}

	/**
	 * 
	 * @param msg
	 * @return
	 */
	private static String getT(String msg) {
		int index;
		// Finds the first "t=" anywhere in the message and returns the rest of that line with "t="
		// removed, or null when there is none.
		index = msg.indexOf(MSG_T);
		if (index == -1) {
			return null;
		}

		String[] line = msg.substring(index).split(MSG_REGAX);

		if (line.length == 0) {
			return null;
		} else {
			return line[0].replace(MSG_T, "");
		}
	}
}
