/*
 * Drives one softphone call through its server-side steps, keeping two slots of call state:
 * waitInfo for a call offered to this device and talkInfo for the call being set up or in
 * progress. For an incoming call, checkIncoming authenticates, fetches the waiting call and fills
 * waitInfo; then prepareAccept moves it into talkInfo, or decline drops it. For an outgoing call,
 * prepareInvite registers the call and fills talkInfo directly. startTalkMonitor and
 * stopTalkMonitor then poll the server once a second on background threads and report start and
 * end through the delegate. They coordinate through the shared runMonitor flag. The live chat
 * methods build or reuse a LiveChatService from talkInfo.
 */
package jp.co.bravino.a9softphoneapi;

import android.content.Context;

import java.util.HashMap;

import jp.co.bravino.Util.LogUtil;

/**
 * Implements the strategy interface; every server exchange reads the account settings from the
 * Context, so setContext must be called before any other public method here.
 */
public class A9TalkStrategy implements TalkInfoMonitorStrategy {
	/**
	 * Passed unchanged to every LiveChatService this class creates or restarts; it may be null if
	 * never set.
	 */
	private LiveChatServiceDelegate a9LivechatDelegate;
	private Context context;
	/**
	 * Receives talkStartInfo and talkEndInfo from the monitor threads; both calls are skipped
	 * while it is null.
	 */
	private A9TalkStrategyDelegate delegate;
	/**
	 * Holds the most recently created live chat service; startLivechat overwrites it, and
	 * stopLivechat and restartLivechat act on whatever it holds.
	 */
	private LiveChatService liveChatService;
	private final static String TAG = "A9TalkStrategy";
	/**
	 * Read by the monitor threads and written by the caller's thread, hence volatile. The start
	 * monitor loops while it is true and the stop monitor loops while it is false, so one flag
	 * ends whichever kind of loop is running.
	 */
	private volatile boolean runMonitor = false;
	/**
	 * Call offered to this device, set by checkIncoming and reset by prepareAccept or decline; the
	 * NullTalkInfo placeholder, with ccid "0", marks that nothing is waiting.
	 */
	private TalkInfo waitInfo = new NullTalkInfo();
	/**
	 * Call being dialled or talked, set by prepareAccept or prepareInvite and reset by
	 * prepareInvite and stopTalkMonitor; it starts as, and is reset to, a NullTalkInfo rather than
	 * null.
	 */
	private TalkInfo talkInfo = new NullTalkInfo();

    /**
     * このクラスが使用するContextのセッター
     *
     * Contextからは、ユーザ設定情報を参照する
     *
     * @param context Android Context
     */
	public void setContext(Context context) {
		this.context = context;
	}

    /**
     * このクラスが使用するContextのゲッター
     * @return Android Context
     */
	public Context getContext() {
		return this.context;
	}

    /**
     * 通話開始時・終了時にイベントを受け取るためのデリゲート設定
     *
     * @param deleg  特定のインターフェースを実装したクラスのインスタンス
     * @throws ClassCastException
     */
	@Override
	public void setA9TalkStrategyDelegate(Object deleg) throws ClassCastException {
		try {
			// The cast rejects any object not implementing A9TalkStrategyDelegate with
			// ClassCastException, which the catch rethrows unchanged; a null argument passes the
			// cast and disables the callbacks.
			this.delegate = (A9TalkStrategyDelegate) deleg;
		} catch (ClassCastException e) {
			throw e;
		}
	}

    /**
     * ライブチャットイベントを受け取るためのデリゲート設定
     *
     * @param a9LivechatDelegate 特定のインターフェースを実装したクラスのインスタンス
     * @throws ClassCastException
     */
	@Override
	public void setA9LiveChatServiceDelegate(Object a9LivechatDelegate)
			throws ClassCastException {
		try {
			// Same cast-and-rethrow rule as the talk delegate: a wrong type throws
			// ClassCastException, and null is stored as is.
			this.a9LivechatDelegate = (LiveChatServiceDelegate) a9LivechatDelegate;
		} catch (ClassCastException e) {
			throw e;
		}
	}

    /**
     * 着信が発生した場合、必ず、この関数を呼び出す
     *
     * @param idcode 発信元として期待するidcode。nullの場合は照合しない
     * @return 着信待ち情報を返す。待ち情報がない場合、nullを返す。
     */
	@Override
	public HashMap<String, String> checkIncoming(String idcode) {
		a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "begin checkIncoming");
		// Stays null on every failure branch below, so callers see null for any refusal without
		// learning which check failed.
		HashMap<String, String> waitingInfo = null;
		AccountSettingsInfo info = AccountSettingsInfo.getUserDefaults(context);
		a9talkOutputLog(LogUtil.SoftPhoneLogLevel.d, "membAuth:idcode="
				+ info.getIdcode());
		a9talkOutputLog(LogUtil.SoftPhoneLogLevel.d, "membAuth:pass=****");
		a9talkOutputLog(LogUtil.SoftPhoneLogLevel.d, "membAuth:userType="
				+ info.getUserType());
		a9talkOutputLog(LogUtil.SoftPhoneLogLevel.d, "membAuth:deviceToken="
				+ info.getDeviceToken());
		a9talkOutputLog(LogUtil.SoftPhoneLogLevel.d, "membAuth:progId="
				+ info.getProgID());
		
		// Each incoming check first re-authenticates with the stored account; the result map must
		// hold "result" equal to "0" and a non-empty "sip_username" before the waiting call is
		// even requested.
		HashMap<String, String> membAuthResult = A9SoftPhoneUtil.comMembAuth(
				info.getIdcode(), info.getPassword(), info.getUserType(),
				info.getDeviceToken(), info.getProgID());
		if (membAuthResult == null) {
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.w, "failed for membAuth result is null");
			waitingInfo = null;
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end checkIncoming");
		} else {
			String resultCode = membAuthResult.get("result");
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, 
					"resultCode=" + resultCode);
			// A response map with no "result" key makes resultCode null here and this equals call
			// throws NullPointerException.
			if (!resultCode.equals("0")) {
				a9talkOutputLog(LogUtil.SoftPhoneLogLevel.w, "failed for resultCode not success");
				waitingInfo = null;
				a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end checkIncoming");
			} else {
				String sipUsername = membAuthResult.get("sip_username");
				if (sipUsername == null || sipUsername.equals("")) {
					a9talkOutputLog(LogUtil.SoftPhoneLogLevel.w, "failed for sipUsername is empty");
					waitingInfo = null;
					a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end checkIncoming");
				} else {
					// The waiting call is looked up with this account's own idcode, not the
					// expected caller's idcode passed in.
					waitingInfo = waitingInfo(info.getIdcode());
					if (waitingInfo == null) {
						a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "waitingInfo is null");
						waitingInfo = null;
						a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end checkIncoming");
					} else {
						
						String ccid = waitingInfo.get("cti_com_id");
						String fromIdcode = waitingInfo.get("from_idcode");
						String fromSipUsername = waitingInfo.get("from_tel");
						String toSipUsername = waitingInfo.get("to_tel");
						String isLivechat = waitingInfo.get("is_livechat");
						
						a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "ccid=" + ccid);
						a9talkOutputLog(LogUtil.SoftPhoneLogLevel.d, "waitingInfo=" + waitingInfo.toString());
						// is_livechat is not required here, so waitInfo may carry a null live chat
						// flag, which restartLivechat later treats as not live chat.
						if (ccid == null || fromIdcode == null || fromSipUsername == null || toSipUsername == null) {
							a9talkOutputLog(LogUtil.SoftPhoneLogLevel.w, "failed for invalid waitingInfo");
							waitingInfo = null;
							a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end checkIncoming");
						} else {
							// A null idcode skips the caller check. For example, expecting "A"
							// while the server reports from_idcode "B" returns null and leaves
							// waitInfo untouched.
							if (!(idcode == null || idcode.equals(fromIdcode))) {
								a9talkOutputLog(LogUtil.SoftPhoneLogLevel.w, "failed for not expected idcode");
								a9talkOutputLog(LogUtil.SoftPhoneLogLevel.d, "pushIdcode=" + idcode);
								a9talkOutputLog(LogUtil.SoftPhoneLogLevel.d, "fromIdcode=" + fromIdcode);
								
								waitingInfo = null;
								a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end checkIncoming");
							} else {
								// Call state 3, which the log reports as an incoming call, or an
								// active talk makes the device busy, and the offer is refused
								// without touching waitInfo.
								if (SipService.callState() == 3) {
									a9talkOutputLog(LogUtil.SoftPhoneLogLevel.w, "failed for busy (incoming call)");
									waitingInfo = null;
									a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end checkIncoming");
								} else if (SipService.isTalking()) {
									a9talkOutputLog(LogUtil.SoftPhoneLogLevel.w, "failed for busy (talking)");
									waitingInfo = null;
									a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end checkIncoming");
								} else {
									// Seen from this device as the callee: to_tel becomes our own
									// SIP name and from_tel the peer's, which prepareAccept later
									// checks against SipService.
									this.waitInfo = new TalkInfo(ccid, toSipUsername, fromSipUsername, fromIdcode, isLivechat, false);
									// Clearing the flag ends any running start-monitor loop for an
									// earlier call, and it also lets stop-monitor threads keep
									// polling.
									this.runMonitor = false;
									
									a9talkOutputLog(LogUtil.SoftPhoneLogLevel.d, "waitInfo=" + this.waitInfo.toString());
									a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "ready for incoming :ccid=" + ccid);
									a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end checkIncoming");
								}
							}
						}
					}
				}

			}
		}
		return waitingInfo;
	}
	
	/**
	 * 着信に応答する前に、必ずこの関数を呼び出す。
	 * SIPRegserver(サーバ側)との状態設定をする。
	 * アプリ内部の状態設定をする
	 * @return 処理が成功した場合、Trueを返す。
	 */
	@Override
	public boolean prepareAccept() {
		a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "begin prepareAccept :ccid ="
				+ waitInfo.getCtiID());
		
		boolean result = false;
		// Only call state 2 lets the accept proceed. A wrong state returns false but, unlike the
		// other failures, keeps waitInfo so the accept can be retried.
		int callState = SipService.callState();
		if (callState != 2) {
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.w, "failed for invalid call state is " + callState);
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end prepareAccept");
		} else if (!waitInfo.getMySipUsername().equals(
				SipService.sipUsername())) {
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.w, "failed for invalid sip username");
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.d, "waitInfo.getMySipUsername="
					+ waitInfo.getMySipUsername());
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.d, "SipService.sipUsername="
					+ SipService.sipUsername());
			waitInfo = new NullTalkInfo();
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end prepareAccept");
		} else if (SipService.isTalking()) {
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.w, "failed for talking");
			waitInfo = new NullTalkInfo();
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end prepareAccept");
		} else {
			// This must run before waitInfo is reset, because sendServerPrepareAccept reads the
			// ccid from waitInfo.
			HashMap<String, String> stateChangeResult = sendServerPrepareAccept();
			String resultCode = "";
			// A null response leaves resultCode as the empty string, so it fails the "0" test
			// below instead of throwing.
			if (stateChangeResult == null) {
			} else {
				resultCode = stateChangeResult.get("result");
			}
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "stateChange:resultCode=" + resultCode);
			if (!resultCode.equals("0")) {
				a9talkOutputLog(LogUtil.SoftPhoneLogLevel.w, "failed for resultCode not success");
				waitInfo = new NullTalkInfo();
				a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end prepareAccept");
			} else {
				// The offer is copied field for field into talkInfo with isCaller false, and only
				// then is waitInfo cleared, so a single call is never held in both slots.
				talkInfo = new TalkInfo(waitInfo.getCtiID(),
						waitInfo.getMySipUsername(),
						waitInfo.getToSipUsername(), waitInfo.getToIdcode(),
						waitInfo.getIsLivechat(), false);
				waitInfo = new NullTalkInfo();
				a9talkOutputLog(LogUtil.SoftPhoneLogLevel.d, "talkInfo=" + talkInfo.toString());
				a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "ready for talk :ccid =" + talkInfo.getCtiID());
				a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end prepareAccept");
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * 応答を拒否する場合、必ずこの関数を呼び出す
	 * SIPRegserver(サーバ側)との状態設定をする。
	 * アプリ内部の状態設定をする。
	 * @return 処理が成功した場合、Trueを返す。
	 */
	@Override
	public boolean decline() {
		a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "begin decline :ccid="
				+ waitInfo.getCtiID());
		boolean result = false;
		// The NullTalkInfo ccid "0" means nothing is waiting, so nothing is sent to the server and
		// false is returned.
		if (waitInfo.getCtiID().equals("0")) {
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.w, "failed for not incoming");
			waitInfo = new NullTalkInfo();
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end decline");
		} else {
			// Runs before waitInfo is reset, since sendServerDecline reads its ccid.
			HashMap<String, String> stateChange6Result = sendServerDecline();
			String resultCode = "";
			if (stateChange6Result == null) {
			} else {
				resultCode = stateChange6Result.get("result");
			}
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, 
					"stateChange6:resultCode=" + resultCode);
			// The server's result code is only logged; once a call was waiting, the method returns
			// true and clears waitInfo whatever the server answered.
			result = true;
			waitInfo = new NullTalkInfo();
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end decline");
		}
		return result;
	}
	
	/**
	 * 発信する際に呼び出す
	 * アプリ内部の状態設定をする。
	 * @param toUsername 発信先のuser
	 * @return SIP stack callする先のsipUsername
	 */
	@Override
	public String prepareInvite(String toUsername) {
		return private_prepareInvite(toUsername, false);
	}
	
	/**
	 * ライブチャットで発信する際に呼び出す
	 * アプリ内部の状態設定をする。
	 * @param toUsername 発信先のuser
	 * @return SIP stack callする先のsipUsername
	 */
	@Override
	public String prepareInviteWithLivechat(String toUsername) {
		return private_prepareInvite(toUsername, true);
	}
	
	/**
	 * 発信する場合で、必ず呼ぶべき関数
	 * アプリ内部の状態設定をする。
	 * @param toUsername 発信先のuser
	 * @param isLivechat 発信時にライブチャットで通話するか否か
	 * @return SIP stack callする先のsipUsername
	 */
	private String private_prepareInvite(String toUsername, boolean isLivechat) {
		a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, 
				"begin prepareInvite :isLivechat=" + isLivechat);
		String toSipUsername = null;
		// Clearing talkInfo first means that every failure path below leaves no outgoing call
		// recorded, and the flag reset stops any start monitor from an earlier call.
		talkInfo = new NullTalkInfo();
		this.runMonitor = false;
		if (SipService.isTalking()) {
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.w, "failed for busy(talking)");
			toSipUsername = null;
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end prepareInvite");
		} else {
			HashMap<String, String> ohterInfo = new HashMap<String, String>();
			// The server is told the call mode as "1" for live chat and "0" otherwise; the same
			// string is stored in talkInfo below.
			if (isLivechat)
				ohterInfo.put("is_livechat", "1");
			else
				ohterInfo.put("is_livechat", "0");
			HashMap<String, String> resgistInfo = inviteSipInfo(toUsername,
					ohterInfo);
			String resultCode = "";
			if (resgistInfo == null) {
			} else {
				resultCode = resgistInfo.get("result");
			}
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, 
					"regSipInfo:resultCode=" + resultCode);
			if (!resultCode.equals("0")) {
				a9talkOutputLog(LogUtil.SoftPhoneLogLevel.w, "failed for resultCode not success");
				toSipUsername = null;
				a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end prepareInvite");
			} else {
				// A successful registration must return the call id and both SIP names, "tel" and
				// "tel2"; if any is missing, null is returned.
				String ccid = resgistInfo.get("id");
				String tel = resgistInfo.get("tel");
				String tel2 = resgistInfo.get("tel2");
				a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "prepareInvite get ccid:" + ccid);
				if (ccid == null || tel == null || tel2 == null) {
					a9talkOutputLog(LogUtil.SoftPhoneLogLevel.w, "failed for invalid invite info");
					toSipUsername = null;
					a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end prepareInvite");
				} else {
					AccountSettingsInfo info = AccountSettingsInfo
							.getUserDefaults(context);
					String mySipUsername = null;
					// Which of the two names is ours depends on the stored user type. With tel
					// "111" and tel2 "222", a "memb" user dials from "111" to "222", and any other
					// user type, or missing settings, dials from "222" to "111".
					if (info != null && info.getUserType().equals("memb")) {
						mySipUsername = tel;
						toSipUsername = tel2;
					} else {
						mySipUsername = tel2;
						toSipUsername = tel;
					}
					// The side chosen must match the SIP name SipService is registered with;
					// otherwise no talkInfo is kept and null is returned.
					if (!mySipUsername.equals(SipService.sipUsername())) {
						a9talkOutputLog(LogUtil.SoftPhoneLogLevel.w, "failed for invalid sip username");
						a9talkOutputLog(LogUtil.SoftPhoneLogLevel.d, "mySip=" + mySipUsername);
						a9talkOutputLog(LogUtil.SoftPhoneLogLevel.d, "sipService.sipUsername()=" + SipService.sipUsername());
						toSipUsername = null;
						a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end prepareInvite");
					} else {
						// Stored with isCaller true, which startLivechat passes on to
						// LiveChatService; the returned peer name is what the SIP stack should
						// call.
						talkInfo = new TalkInfo(ccid, mySipUsername,
								toSipUsername, toUsername, isLivechat ? "1" : "0",
								true);
						a9talkOutputLog(LogUtil.SoftPhoneLogLevel.d, "talkInfo=" + talkInfo.toString());
						a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "ready for invite :ccid =" + talkInfo.getCtiID());
						a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end prepareInvite");
					}
				}
			}
		}
		
		return toSipUsername;
	}
	
	/**
	 * ccidの通話開始時のイベントを受け取るためのスレッドを開始する。
	 * イベントはデリゲートメソッドで受け取る。
	 * すでに監視スレッドが動いている場合、再スタートはできない。
	 * ただ、停止は可能
	 */
	@Override
	public void startTalkMonitor() {
		a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "begin startTalkMonitor");
		
		// The lock makes the check and the set of runMonitor one step, so two concurrent calls
		// cannot both start a polling thread.
		synchronized (this) {
			if (runMonitor) {
				a9talkOutputLog(LogUtil.SoftPhoneLogLevel.w, "already started");
				a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "end startTalkMonitor");
			} else {
				// Setting the flag also ends every stop-monitor thread still looping on
				// !runMonitor, so starting a new call's monitor ends polling for the previous
				// call's end.
				this.runMonitor = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "startTalkMonitor start run roop");
						
						while (runMonitor) {
							try {
								// An interrupt is only printed; the loop carries on with its
								// checks as if the second had passed.
								Thread.sleep(1000L);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							// stopTalkMonitor or a new call may have cleared the flag and talkInfo
							// during the sleep: this monitor's call is no longer current.
							if (!runMonitor) {
								break;
							}
							
							// Each pass first checks that SipService still talks with the names in
							// talkInfo; on any mismatch the SIP call is ended with bye and
							// monitoring stops.
							if (talkInfo == null) {
								a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "startTalkMonitor break for talkInfo is null");
								SipService.bye();
								break;
							}
							// This also ends the call if talkInfo was reset to NullTalkInfo, whose
							// "0" name will not equal the registered SIP name.
							if (!talkInfo.getMySipUsername().equals(SipService.sipUsername())) {
								a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "startTalkMonitor break for difference my sip username");
								a9talkOutputLog(LogUtil.SoftPhoneLogLevel.d,  "talkInfo.getMySipUsername=" + talkInfo.getMySipUsername());
								a9talkOutputLog(LogUtil.SoftPhoneLogLevel.d,  "SipService.sipUsername=" + SipService.sipUsername());
								
								SipService.bye();
								break;
							}
							if (!talkInfo.getToSipUsername().equals(SipService.talkingSipUsername())) {
								a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "startTalkMonitor break for difference peer sip username");
								a9talkOutputLog(LogUtil.SoftPhoneLogLevel.d,  "talkInfo.getToSipUsername=" + talkInfo.getToSipUsername());
								a9talkOutputLog(LogUtil.SoftPhoneLogLevel.d, "SipService.talkingSipUsername="
										+ SipService.talkingSipUsername());
								
								SipService.bye();
								break;
							}
							
							HashMap<String, String> searchTalkResult = searchTalk(talkInfo.getCtiID());
							
							// A missing response or a result other than "0" is retried after the
							// next one-second sleep instead of ending the monitor.
							if (searchTalkResult == null) {
								continue;
							}
							
							String readCheck = searchTalkResult.get("result");
							if (readCheck == null || !readCheck.equals("0")) {
								continue;
							}
							
							String isTalking = searchTalkResult.get("talking_now");
							// The server no longer reports the call as live, so the monitor stops
							// without calling the delegate or sending bye.
							if (isTalking == null || !isTalking.equals("1")) {
								a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "startTalkMonitor break for isTalking is " + isTalking);
								break;
							}
							
							String state = searchTalkResult.get("state");
							// States null, "0" and "1" keep polling; the first other state fires
							// talkStartInfo once with the whole response and ends the loop.
							if (state == null || state.equals("0") || state.equals("1")) {
								continue;
							}
							if (delegate != null) {
								delegate.talkStartInfo(searchTalkResult);
							}
							a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "startTalkMonitor break for state is " + state);
							break;
						}
						a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "startTalkMonitor stop run roop");
					}
				}).start();
				a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "end startTalkMonitor");
			}
		}
	}
	
	/**
	 * 開始監視を止め、現在のccidの通話終了時のイベントを受け取るためのスレッドを開始する。
	 * イベントはデリゲートメソッドで受け取る。
	 * 呼び出すたびに終了監視スレッドが起動する。
	 */
	@Override
	public void stopTalkMonitor() {
		a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "begin stopTalkMonitor");
		
		synchronized (this) {
			// Clearing the flag ends the start monitor at its next check and keeps this method's
			// thread running.
			this.runMonitor = false;
			// The ccid is read before talkInfo is reset so the new thread keeps polling the call
			// being ended even after talkInfo is reused. Each call starts another thread.
			final String localCtiID = talkInfo.getCtiID();
			talkInfo = new NullTalkInfo();
			
			if (localCtiID == null) {
				a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "localCtiID is null");
				a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "end stopTalkMonitor");
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "stopTalkMonitor start run roop:ccid="
										+ localCtiID);
						
						// Runs until the end is seen, a response fails, or startTalkMonitor sets
						// the flag again.
						while (!runMonitor) {
							try {
								Thread.sleep(1000L);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							
							if (localCtiID == null) {
								a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "stopTalkMonitor break for ccid is null");
								break;
							}
							
							HashMap<String, String> searchTalkResult = searchTalk(localCtiID);
							// Unlike the start monitor, a failed or unsuccessful response ends
							// this loop at once, so no talkEndInfo arrives in that case.
							if (searchTalkResult == null) {
								a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "stopTalkMonitor break for talkingInfo is null");
								break;
							}
							
							String readCheck = searchTalkResult.get("result");
							if (readCheck == null || !readCheck.equals("0")) {
								a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "stopTalkMonitor break for resultCode is not success");
								break;
							}
							
							String isTalking = searchTalkResult.get("talking_now");
							// Only talking_now "0" counts as a finished call: the returned
							// "my_po_new" value is saved to the account settings before
							// talkEndInfo is called. Any other value except "1" ends silently.
							if (isTalking == null) {
								a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "stopTalkMonitor break for isTalking is null");
								break;
							} else if (!isTalking.equals("1")) {
								if (isTalking.equals("0")) {
									String poNew = searchTalkResult.get("my_po_new");
									
									AccountSettingsInfo.setUserDefaultsMembPoint(poNew, context);
									
									if (delegate != null) {
										delegate.talkEndInfo(searchTalkResult);
									}
									
									a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "stopTalkMonitor break for isTalking is " + isTalking);
								}
								break;
							}
							
							String state = searchTalkResult.get("state");
							// While talking, state "2" keeps polling; null also keeps polling, and
							// any other state ends the loop without a callback.
							if (state == null || state.equals("2")) {
								continue;
							}
							
							a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "stopTalkMonitor break for state is " + state);
							break;
						}
					}
				}).start();
				a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "end stopTalkMonitor");
			}
		}

	}
	
	/**
	 * サーバラインにある、現在処理中の通話の情報を同期的に取りにくる。サーバからの情報を確認できる。
	 * 
	 * @return サーバから得られた情報を返す
	 */
	@Override
	public HashMap<String, String> syncronizeInfoWithServer() {
		HashMap<String, String> talkingInfo = null;
		
		// The call id is taken from talkInfo as it stands; after stopTalkMonitor, talkInfo holds
		// NullTalkInfo, so the server is queried with ccid "0".
		if (talkInfo == null) {
			talkingInfo = null;
		} else {
			talkingInfo = searchTalk(talkInfo.getCtiID());
		}
		return talkingInfo;
	}
	
	/**
	 * ユーザが、顧客・オペレータ どちらでも利用可能。
	 * @return 設定されているidcode
	 */
	@Override
	public String username() {
		// The account settings are read again on each call, so a changed idcode is seen at once.
		AccountSettingsInfo info = AccountSettingsInfo
				.getUserDefaults(context);
		return info.getIdcode();
	}
	
	/**
	 * SipInviteの着信を受けた場合に、このメソッドを呼ぶ。
	 * @param sipUsername SipInviteの結果取得したsipUsername
	 * @return 通話相手のidcodeか、Nullを返す
	 */
	@Override
	public String incomingUsername(String sipUsername) {
		// The sipUsername argument is not consulted; the answer is the peer idcode recorded in
		// talkInfo by prepareAccept or prepareInvite.
		return talkInfo == null ? null: talkInfo.getToIdcode();
	}
	
	/**
	 * ライブチャットを開始させる
	 * メンバー変数で保持されている ccid, sipUsername,
	 * peerSipUsername, isCaller,
	 * msgSVアドレス、ポート、apikey、を使って、ライブチャットサービスを開始する。
	 * 注意：他の情報とは違い、msgSVアドレス、ポート、apikeyは、ユーザが渡す 必要がある
	 * @param msgServAddress ライブチャットSVアドレス
	 * @param msgServPort ライブチャットSVポート
	 * @param msgServApikey ライブチャットSVapiキー
	 */
	@Override
	public void startLivechat(String msgServAddress, int msgServPort,
			String msgServApikey) {
		a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "begin startLivechat");
		
		if (talkInfo == null) {
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.w, "failed for  talkInfo is null");
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "end startLivechat");
		} else {
			// True only when talkInfo came from prepareInvite; accepted incoming calls pass false.
			boolean isCaller = talkInfo.getIsCaller();
			
			// h264のエンコード・デコードは使用しない
			boolean useH264Endcode = false;
			boolean useH264Dedcode = false;
			
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "isCaller ? " + isCaller);
			// The service takes our SIP name, the peer's SIP name and the ccid from talkInfo, plus
			// the fixed label "SipPhone"; the server address, port and API key come from the
			// caller.
			liveChatService = new LiveChatService(
					msgServAddress,
					msgServPort,
					talkInfo.getMySipUsername(), 
					msgServApikey,
					talkInfo.getToSipUsername(),
					talkInfo.getCtiID(), 
					"SipPhone",
					isCaller,
					useH264Endcode,
					useH264Dedcode,
					this.a9LivechatDelegate);
			
			// startService runs on its own thread so this method returns at once; completion or
			// failure is reported only through the live chat delegate.
			new Thread(new Runnable() {
				@Override
				public void run() {
					liveChatService.startService();
				}
			}).start();
			
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "ready for livechat:ccid="
							+ talkInfo.getCtiID());
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "end startLivechat");
		}

	}
	
	/**
	 * ライブチャットを終了させる。
	 */
	@Override
	public void stopLivechat() {
		a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "begin stopLivechat");
		
		// Stops the most recently created service; after a stop the reference is kept, so
		// restartLivechat can still reuse it.
		if (liveChatService == null) {
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "liveChatService is null");
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end stopLivechat");
		} else {
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "ready for stop livechat");
			
			liveChatService.stopService();
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end stopLivechat");
		}
	}
	
	/**
	 * ライブチャットを再開始させる
	 * 通話がライブチャットで、liveChatServiceが存在する場合のみ、
	 * 既存のliveChatServiceを別スレッドで再開始する。
	 * @return 再開始を始めた場合、Trueを返す
	 */
	@Override
	public boolean restartLivechat() {
		boolean ret = false;
		a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "begin restartLivechat");
		
		if (talkInfo == null) {
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.w, "failed for  talkInfo is null");
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "end restartLivechat");
		}
		else if (talkInfo.getIsLivechat() == null || !talkInfo.getIsLivechat().equals("1")) {
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.w, "failed for  talkInfo is not livechat");
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i,  "end restartLivechat");
		}
		else if (liveChatService == null) {
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "liveChatService is null");
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end restartLivechat");
		} else {
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "ready for restart livechat");
			
			// The restart runs on a new thread with the current live chat delegate, so true means
			// only that the restart was launched, not that it succeeded.
			new Thread(new Runnable() {
				@Override
				public void run() {
					liveChatService.restartService(a9LivechatDelegate);
				}
			}).start();
			
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.i, "end restartLivechat");
			ret = true;
		}
		return ret;
	}
	
	/**
	 * 最後に作成したliveChatServiceを取得する
	 * @return liveChatService。未作成の場合はnull
	 */
	@Override
	public LiveChatService getLiveChatService(){
		return liveChatService;
	}
	
	/******************************************/
	// 以下、protected関数（保護されたメソッド）
	/******************************************/
    /**
     * 発信するメソッド
     * @param toUsername 発信先のuser
     * @param otherInfo 追加で送る情報
     * @return 戻り値はS9サーバに送って得られたレスポンス
     */
	protected HashMap<String, String> inviteSipInfo(String toUsername, HashMap<String, String> otherInfo) {
		// The account's idcode is sent in both the first and third positions, and the is_livechat
		// entry from private_prepareInvite travels in otherInfo. Being protected, subclasses can
		// replace this server call.
		AccountSettingsInfo info = AccountSettingsInfo
				.getUserDefaults(context);

		HashMap<String, String> registSipResult = A9SoftPhoneUtil.comRegSipInfo(
				info.getIdcode(), toUsername, info.getIdcode(),
				info.getSessionID(), otherInfo);
		if (registSipResult == null) {
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.w, "regSipInfo result is null");
			registSipResult = null;
		}
		return registSipResult;
	}
	
	/**
	 * 着信に応答することを、S9SVに通知する
	 *
	 * @return レスポンスをHashMapで返す
	 */
	protected HashMap<String, String> sendServerPrepareAccept() {
		AccountSettingsInfo info = AccountSettingsInfo
				.getUserDefaults(context);

		// Reads the ccid from waitInfo, so it is valid only while prepareAccept still holds the
		// waiting call.
		HashMap<String, String> stateChangeResult = A9SoftPhoneUtil.comStateChange(
				waitInfo.getCtiID(), info.getIdcode(), info.getSessionID());
		
		if (stateChangeResult == null) {
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.w, "stateChange result is null");
			stateChangeResult = null;
		}
		return stateChangeResult;
	}

	/**
	 * 着信を辞退及び拒否することをS9SVに通知する
	 *
	 * @return レスポンスをHashMapで返す
	 */
	protected HashMap<String, String> sendServerDecline() {
		AccountSettingsInfo info = AccountSettingsInfo
				.getUserDefaults(context);

		// Like sendServerPrepareAccept, it relies on waitInfo not yet being reset when decline
		// calls it.
		HashMap<String, String> stateChange6Result = A9SoftPhoneUtil.comStateChange6(
				waitInfo.getCtiID(), info.getIdcode(), info.getSessionID());
		
		if (stateChange6Result == null) {
			a9talkOutputLog(LogUtil.SoftPhoneLogLevel.w, "stateChange6 result is null");
			stateChange6Result = null;
		}
		return stateChange6Result;
	}
	
	/**********************************************/
	// 以下、内部関数
	/**********************************************/

    /**
     * 着信待ち情報を取得する
     *
     * @param idcode 着信待ち相手のidcode
     * @return 着信待ち情報
     */
	private HashMap<String, String> waitingInfo(String idcode) {
		AccountSettingsInfo info = AccountSettingsInfo
				.getUserDefaults(context);

		// checkIncoming passes the account's own idcode, so the same idcode fills both the first
		// and second parameters.
		return A9SoftPhoneUtil.comGetWaitingInfo(idcode, info.getIdcode(),
				info.getSessionID());
	}
	
    /**
     * 通話情報をサーバから取得する
     *
     * @param talkingID 対象のccid
     * @return サーバのレスポンス
     */
	private HashMap<String, String> searchTalk(String talkingID) {
		AccountSettingsInfo info = AccountSettingsInfo
				.getUserDefaults(context);

		// Called from the monitor threads once a second and from syncronizeInfoWithServer,
		// re-reading the account settings on every call.
		return A9SoftPhoneUtil.comSearchTalk(talkingID, info.getIdcode(),
				info.getSessionID());
	}
	
	/**
	 * Maps the level onto the matching LogUtil call under the fixed TAG; any other level logs as
	 * an error. The class, method and line arguments are accepted but not written out.
	 */
	@Override
	public void outputLog(LogUtil.SoftPhoneLogLevel level,String className,String methodName,int lineNumber,String message,Throwable throwable){
		switch(level){
			case v:
				LogUtil.v(TAG,message,throwable);
				break;
			case d:
				LogUtil.d(TAG,message,throwable);
				break;
			case e:
				LogUtil.e(TAG,message,throwable);
				break;
			case i:
				LogUtil.i(TAG,message,throwable);
				break;
			case w:
				LogUtil.w(TAG,message,throwable);
				break;
			default:
				LogUtil.e(TAG,message,throwable);
		}
	}
	
	private void a9talkOutputLog(LogUtil.SoftPhoneLogLevel level,String message){
		this.a9talkOutputLog(level,message,null);
	}
	
	/**
	 * The frame at index 5 of the current thread's stack trace supplies the class, method and line
	 * passed to outputLog. When the trace has five or fewer entries, these stay empty and 0.
	 */
	private void a9talkOutputLog(LogUtil.SoftPhoneLogLevel level,String message,Throwable t){
		String className  = "";
		String methodName = "";
		int lineNumber    = 0;
		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		if(ste != null && ste.length > 5){
			StackTraceElement element = ste[5];
			if(element != null){
				String classNames = element.getClassName();
				if(classNames != null){
					// lastIndexOf returns -1 when there is no dot, so substring(0) keeps the whole
					// name. For example, "jp.co.bravino.Foo" becomes "Foo".
					int lastDotIndex = classNames.lastIndexOf(".");
					if(lastDotIndex < classNames.length()){
						className = classNames.substring(lastDotIndex + 1);
						methodName = element.getMethodName();
						lineNumber = element.getLineNumber();
					}
				}
			}
		}
		this.outputLog(level,className,methodName,lineNumber,message,t);
	}

	/**
	 * Placeholder used in place of null: every text field is "0" and isCaller is false, so getters
	 * never return null, and ccid "0" is the value decline treats as no waiting call.
	 */
	private class NullTalkInfo extends TalkInfo {
		public NullTalkInfo() {
			super("0", "0", "0", "0", "0", false);
		}
	}

	/**
	 * Immutable record of one call as seen from this device: our SIP name, the peer's SIP name and
	 * idcode, the "1" or "0" live chat flag, and whether this device dialled.
	 */
	private class TalkInfo {
		private String ctiID;
		private String mySipUsername;
		private String toSipUsername;
		private String toIdcode;
		private String isLivechat;
		private boolean isCaller;

		public TalkInfo(String ctiID, String mySipUsername,
				String toSipUsername,
				String toIdcode,
				String isLivechat,
				boolean isCaller) {
			this.ctiID = ctiID;
			this.mySipUsername = mySipUsername;
			this.toSipUsername = toSipUsername;
			this.toIdcode = toIdcode;
			this.isLivechat = isLivechat;
			this.isCaller = isCaller;
		}

		public String getCtiID() {
			return ctiID;
		}

		public String getMySipUsername() {
			return mySipUsername;
		}

		public String getToSipUsername() {
			return toSipUsername;
		}
		
		public String getToIdcode(){
			return toIdcode;
		}
		
		public String getIsLivechat(){
			return isLivechat;
		}
		
		public boolean getIsCaller(){
			return isCaller;
		}
	}
}
