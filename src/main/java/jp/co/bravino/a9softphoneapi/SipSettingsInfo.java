/*
 * Plain holder for the SIP connection settings, namely credentials, server address and port,
 * transport choice, codec type and DTMF type, with no checks on any value.
 */
package jp.co.bravino.a9softphoneapi;

/**
 * SIP情報自体を扱うデータ構造
 */
public class SipSettingsInfo {
	private String username;	// ユーザーID
	private String password;	// ユーザーパスワード
	private String servAddr;	// アクセス先サーバーアドレス
	private int servPort;	// アクセス先サーバーポート
	private boolean useTransportTCP;
	private int codecType;
	private int dtmfType;

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}
	/**
	 * Named setPass but stores into the password field that getPassword returns.
	 */
	public void setPass(String pass) {
		this.password = pass;
	}


	public String getServAddr() {
		return servAddr;
	}
	public void setServAddr(String servAddr) {
		this.servAddr = servAddr;
	}


	public int getServPort() {
		return servPort;
	}
	public void setServPort(int servPort) {
		this.servPort = servPort;
	}

	/**
	 * True selects TCP as the transport; the default is false.
	 */
	public boolean getUseTransportTCP() {
		return useTransportTCP;
	}
	public void setUseTransportTCP(boolean useTCP) {
		this.useTransportTCP = useTCP;
	}

	public int getCodecType() {
		return this.codecType;
	}
	public void setCodecType(int codecType) {
		this.codecType = codecType;
	}

	public int getDtmfType() {
		return this.dtmfType;
	}
	public void setDtmfType(int dtmfType) {
		this.dtmfType = dtmfType;
	}
}
