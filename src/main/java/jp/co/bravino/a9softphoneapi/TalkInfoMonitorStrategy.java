/*
 * Defines the contract a strategy must fulfil for TalkInfoMonitor: incoming-call checks, accept
 * and decline, invites, the talk monitor lifecycle, server sync, live chat control and log output.
 * The monitor calls these methods one-for-one with the same arguments.
 */
package jp.co.bravino.a9softphoneapi;

import java.util.HashMap;

import jp.co.bravino.Util.LogUtil;

public interface TalkInfoMonitorStrategy {

	public HashMap<String, String> checkIncoming(String pushIdcode);
	public boolean prepareAccept();
	public boolean decline();
	public String prepareInvite(String toUsername);
	public String prepareInviteWithLivechat(String toUsername);
	public void startTalkMonitor();
	public void stopTalkMonitor();
	/**
	 * Both delegate setters accept any Object, so implementations must check or cast the type
	 * themselves. The monitor never calls these setters.
	 */
	public void setA9TalkStrategyDelegate(Object delegate);
	public void setA9LiveChatServiceDelegate(Object delegate);
	public HashMap<String, String> syncronizeInfoWithServer();
	public String username();
	public String incomingUsername(String username);

	public void startLivechat(String msgServerAddress,
			int msgServerPort,
			String msgServerApiKey);
	public void stopLivechat();
	public boolean restartLivechat();
	public LiveChatService getLiveChatService();
	
	public void outputLog(LogUtil.SoftPhoneLogLevel level, String className, String methodName,
			int lineNumber, String message, Throwable throwable);

}
