/*
 * Wraps one TCP client connection: connect() opens the socket, then start() runs the receive loop
 * on this thread while other threads call send(). Each chunk read goes to the callback if one was
 * given, otherwise into recvQueue. When the peer closes or a read fails, the loop ends and
 * stopRunning() closes and nulls the socket, after which send() returns false.
 */
package jp.co.bravino.SocketCtrler;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.Util.Queue;

// TCPのSocket制御クラス
public class TcpSocketCtrler extends Thread {
	private static final String TAG_NAME = "TcpSocketCtrler";
	private String host;				// サーバアドレス
	private int port;				// サーバポート
	private boolean running = true;			// スレッド動作フラグ
	private Socket socket;				// ソケット制御用
	private int maxRecvLen;				// 最大受信データ受信サイズ
	private int sendTimeout;			// 送信タイムアウト時間
	private SocketCallbackInterface callback;	// コールバック
	private Queue<byte[]> recvQueue;		// 受信データキュー

	public TcpSocketCtrler(String host, int port, int queueMaxLen, int maxRecvLen, SocketCallbackInterface callback) {
		this.host = host;
		this.port = port;
		this.maxRecvLen = maxRecvLen;
		this.callback = callback;
		this.sendTimeout = 0;
		this.recvQueue = new Queue<byte[]>(queueMaxLen);
	}

	public Queue<byte[]> getRecvQueue() {
		return recvQueue;
	}

	// スレッド動作確認
	public boolean isRunning() {
		return running;
	}

	// 接続
	public boolean connect() {
		boolean res = false;
		LogUtil.d(TAG_NAME, "connect() :" + this.port);
		try {
			// Connection errors are swallowed, so the caller learns of them only from the false
			// result. If the thread is started anyway, run() meets a null socket, catches the
			// NullPointerException and stops at once.
			this.socket = new Socket(host, port);
			res = true;
		} catch (UnknownHostException e) {
		} catch (IOException e) {
		}
		return res;
	}

	// 受信処理
	@Override
	public void run() {
		try {
			LogUtil.i(TAG_NAME, "start()");
			InputStream in = this.socket.getInputStream();
			while (running) {
				// 受信した内容をすべて処理
				byte[] buf = new byte[maxRecvLen];
				// read blocks until data arrives and returns at most maxRecvLen bytes, which need
				// not match the sender's message boundaries; -1 means the peer closed.
				int size = in.read(buf);
				if (size > 0) {
					if (callback == null) {
						this.recvQueue.queueEnqueue(Arrays.copyOf(buf, size));
					} else {
						callback.recvDataOutput(Arrays.copyOf(buf, size));
					}
				} else {
					if (callback != null)
						callback.recvDataOutput(new byte[0]);
					throw new IOException();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			LogUtil.v(TAG_NAME, "stop()" + this.port);
			stopRunning();
		}
	}

	// 受信実行中処理停止
	public void stopRunning() {
		// Clearing running stops the loop, and closing the socket also unblocks a read in progress
		// on the receive thread.
		this.running = false;
		try {
			// ソケットを削除
			this.socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			LogUtil.d(TAG_NAME, "socket is null");
		} finally {
			this.socket = null;
		}
	}

	public void flush() {
		if (this.socket != null) {
			try {
				this.socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				LogUtil.d(TAG_NAME, "flush# socket is null");
			}
		}
	}

	// データ送信
	public boolean send(byte[] data, int offset, int len, boolean autoFlush) {
		// Returns false when the socket is gone or the write fails; nothing is retried.
		boolean result = true;
		if (this.socket == null) {
			result = false;
		} else {
			try {
				this.socket.getOutputStream().write(data, offset, len);
				if (autoFlush) {
					this.socket.getOutputStream().flush();
				}
			} catch (IOException e) {
				LogUtil.d(TAG_NAME, "send# socketSendError");
				e.printStackTrace();
				result = false;
			} catch (NullPointerException e) {
				LogUtil.d(TAG_NAME, "send# socket is null");
				result = false;
			}
		}
		return result;
	}
	
	public boolean send(byte[] data, int offset, int len) {
		return send(data, offset, len, true);
	}

	public boolean send(byte[] data) {
		return send(data, 0, data.length);
	}
}
