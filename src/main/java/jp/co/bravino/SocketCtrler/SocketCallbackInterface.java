package jp.co.bravino.SocketCtrler;

// ソケット受信データの通知先
public interface SocketCallbackInterface {
	// 受信データ (空の配列は切断)
	public void recvDataOutput(byte[] data);
}
