package jp.co.bravino.a9softphoneapi;

/**
 * SipServiceのコンフィギュレーションクラス
 * SipServiceの動作をコンフィギュレーションします。
 */
public class SipServiceConf {
	/** SIPのオプションのタイムアウトの間隔 default 120秒 */
	protected int sipOptionInterval;
	/** SIPのレジスターのタイムアウトの間隔 default 60秒 */
	protected int sipRegisterDefaultInterval;
	/** rtpのタイムアウトの間隔 default 10秒 */
	protected int rtpTimeout;
	/** サーバアクセス失敗のとき、更新のリトリーの回数 default 5回 */
	protected int maxCntTryRegister;
	/** タイムアウトを和線する場合、タイムアウトを判断する間隔 */
	protected int monitorInterval;
	/** このフラグをtrueに設定した場合、着信中に受信が停止されます */
	protected boolean pauseOnCallStateRinging;
	/** このフラグをtrueに設定した場合、ソケットが閉じられたときに切断されます */
	protected boolean disconnectOnSipScoketClosed;

	/**
	 * コンフィグのデフォルトコンストラクタ
	 */
	public SipServiceConf() {
		// Defaults are an option interval of 120 s, a register interval of 60 s, an RTP timeout of
		// 10 s, 5 register retries and a monitor interval of 5. Receiving is not paused while
		// ringing, and the call is disconnected when the SIP socket closes.
		sipOptionInterval = 120;
		sipRegisterDefaultInterval = 60;
		rtpTimeout = 10;
		maxCntTryRegister = 5;
		monitorInterval = 5;
		pauseOnCallStateRinging = false;
		disconnectOnSipScoketClosed = true;
	}

	/**
	 * コンフィグのフルコンストラクタ
	 * @param sipOptionInterval SIPのオプションのタイムアウトの間隔
	 * @param sipRegisterDefaultInterval SIPのレジスターのタイムアウトの間隔
	 * @param rtpTimeout rtpのタイムアウトの間隔
	 * @param maxCntTryRegister サーバアクセス失敗のとき、更新のリトリーの回数
	 * @param monitorInterval タイムアウトを和線する場合、タイムアウトを判断する間隔
	 * @param pauseOnCallStateRinging 着信時に受信が停止する場合trueを設定
	 */
	public SipServiceConf(int sipOptionInterval, int sipRegisterDefaultInterval, int rtpTimeout,
			int maxCntTryRegister, int monitorInterval, boolean pauseOnCallStateRinging) {
		this.sipOptionInterval = sipOptionInterval;
		this.sipRegisterDefaultInterval = sipRegisterDefaultInterval;
		this.rtpTimeout = rtpTimeout;
		this.maxCntTryRegister = maxCntTryRegister;
		this.monitorInterval = monitorInterval;
		this.pauseOnCallStateRinging = pauseOnCallStateRinging;
		// This constructor has no parameter for the socket-closed flag and always sets it true.
		// Only the three-argument constructor can set it false.
		this.disconnectOnSipScoketClosed = true;
	}

	/**
	 * コンフィグのコンストラクタ
	 * @param rtpTimeout rtpのタイムアウトの間隔
	 * @param pauseOnCallStateRinging 着信時に受信が停止する場合trueを設定
	 */
	public SipServiceConf(int rtpTimeout, boolean pauseOnCallStateRinging) {
		// Every field other than rtpTimeout and the ringing flag takes the same value as in the
		// no-argument constructor.
		sipOptionInterval = 120;
		sipRegisterDefaultInterval = 60;
		this.rtpTimeout = rtpTimeout;
		maxCntTryRegister = 5;
		monitorInterval = 5;
		/** このフラグをtrueに設定した場合、着信中に受信が停止されます */
		this.pauseOnCallStateRinging = pauseOnCallStateRinging;
		/** このフラグをtrueに設定した場合、ソケットが閉じられたときに切断されます */
		this.disconnectOnSipScoketClosed = true;
	}

	/**
	 * コンフィグのコンストラクタ
	 * @param rtpTimeout rtpのタイムアウトの間隔
	 * @param pauseOnCallStateRinging 着信時に受信が停止する場合trueを設定
	 * @param disconnectOnSipScoketClosed ソケットが閉じられたときに切断する場合trueを設定
	 */
	public SipServiceConf(int rtpTimeout, boolean pauseOnCallStateRinging,
			boolean disconnectOnSipScoketClosed) {
		sipOptionInterval = 120;
		sipRegisterDefaultInterval = 60;
		this.rtpTimeout = rtpTimeout;
		maxCntTryRegister = 5;
		monitorInterval = 5;
		/** このフラグをtrueに設定した場合、着信中に受信が停止されます */
		this.pauseOnCallStateRinging = pauseOnCallStateRinging;
		/** このフラグをtrueに設定した場合、ソケットが閉じられたときに切断されます */
		this.disconnectOnSipScoketClosed = disconnectOnSipScoketClosed;
	}
}
