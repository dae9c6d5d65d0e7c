/*
 * Keeps a single, lazily created monitor that forwards every call-control, live chat and logging
 * request to whatever TalkInfoMonitorStrategy was last installed through setStrategy. The monitor
 * holds no call state of its own, so all behaviour comes from the strategy. The strategy must be
 * installed before any forwarding method is used, because every method except outputLog
 * dereferences it without checking.
 */
package jp.co.bravino.a9softphoneapi;

import java.util.HashMap;

import jp.co.bravino.Util.LogUtil;

public class TalkInfoMonitor {

	/**
	 * A singleton instance.
	 */
	private static TalkInfoMonitor monitor = null;
	
	/**
	 * Shared by every caller of sharedMonitor(). Replacing it with setStrategy redirects all later
	 * calls at once, and a null value makes the forwarding methods throw.
	 */
	private TalkInfoMonitorStrategy strategy;
	
	/**
	 * パススルー型のシングルトン設計になっているので、
	 * このクラスのインスタンスを得るにはこのsharedMonitor()メソッドのみ。
	 */
	private TalkInfoMonitor() { }
	
	public static synchronized TalkInfoMonitor sharedMonitor()
	{
		// The check runs under the class lock of this synchronized static method, so two threads
		// calling at the same time still get the same instance.
		if (monitor == null) {
			monitor = new TalkInfoMonitor();
		}
		return monitor;
	}
	
	public void setStrategy(TalkInfoMonitorStrategy strategy)
	{
		this.strategy = strategy;
	}
	public TalkInfoMonitorStrategy strategy()
	{
		return this.strategy;
	}

	public HashMap<String, String> checkIncoming(String pushIdcode)
	{
		return strategy.checkIncoming(pushIdcode);
	}
	
	public boolean prepareAccept()
	{
		return strategy.prepareAccept();
	}
	
	public boolean decline()
	{
		return strategy.decline();
	}
	
	public String prepareInvite(String toUsername)
	{
		return strategy.prepareInvite(toUsername);
	}
	
	public String prepareInviteWithLivechat(String toUsername)
	{
		return strategy.prepareInviteWithLivechat(toUsername);
	}
	
	public void startTalkMonitor()
	{
		strategy.startTalkMonitor();
	}
	
	public void stopTalkMonitor()
	{
		strategy.stopTalkMonitor();
	}
	
	public HashMap<String, String> syncronizeInfoWithServer()
	{
		return strategy.syncronizeInfoWithServer();
	}
	
	public String username()
	{
		return strategy.username();
	}
	public String incomingUsername(String username)
	{
		return strategy.incomingUsername(username);
	}
	
	public void startLivechat(String msgServerAddress, int msgServerPort, String msgServerApiKey)
	{
		strategy.startLivechat(msgServerAddress, msgServerPort, msgServerApiKey);
	}
	
	public void stopLivechat()
	{
		strategy.stopLivechat();
	}
	
	public boolean restartLivechat()
	{
		return strategy.restartLivechat();
	}
	
	public LiveChatService getLiveChatService()
	{
		return strategy.getLiveChatService();
	}
	
	/**
	 * アプリケーションロガー用メソッド。
	 * ログ出力処理をstrategyに委譲する。
	 * @param level ログレベル。
	 * @param className 呼び出し元のクラス名。
	 * @param methodName 呼び出し元のメソッド名。
	 * @param lineNumber 呼び出し元の行番号。
	 * @param message ログメッセージ。
	 * @param throwable 例外。
	 * @return strategyが設定されていればtrue。
	 */
	public boolean outputLog(LogUtil.SoftPhoneLogLevel level, String className, String methodName,
			int lineNumber, String message, Throwable throwable)
	{
		// This is the only forwarding method that tolerates a missing strategy. It reports the
		// case through its return value instead of throwing, so logging before setup is harmless.
		if (strategy == null) return false;
		strategy.outputLog(level, className, methodName, lineNumber, message, throwable);
		return true;
	}
	
}
