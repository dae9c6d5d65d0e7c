/*
 * Runs a UDP exchange with one server on its own thread. run() sets up the socket, then loops,
 * moving each received datagram into recvQueue and sending at most one entry from sendQueue per
 * pass. Other threads reach it only through the two queues and stopRunning(). With isUseChannel
 * set, a non-blocking DatagramChannel connected to the server is polled through a Selector;
 * otherwise a plain DatagramSocket with a short receive timeout is used. A maxRecvLen or
 * maxSendLen of 0 turns off receiving or sending.
 */
package jp.co.bravino.SocketCtrler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.Util.Queue;

public class UdpSocketCtrler extends Thread {
	private static final String TAG_NAME = "UdpSocketCtrler";
	private static boolean isUseChannel = true;		// DatagramChannelを使用するか
	private static final int SOCKET_WAIT_TIME = 10;	// 受信待ち時間
	private int maxSendLen;
	private int maxRecvLen;							// 受信バッファ長
	private boolean running = true;
	private Selector selector;
	private DatagramChannel channel;
	private DatagramSocket socket;
	private Queue<byte[]> sendQueue;				// 送信キュー
	private Queue<byte[]> recvQueue;				// 受信キュー
	private SocketAddress serverSocketAddress;
	private SocketAddress localAddress;
	
	// コンストラクタ
	public UdpSocketCtrler(String serverAddress, int serverPort, int myPort, int recvQueueLen, int sendQueueLen, int maxRecvLen, int maxSendLen) {
		LogUtil.d(TAG_NAME, "servAddress:"+serverAddress);
		LogUtil.d(TAG_NAME, "servPort:"+serverPort);
		LogUtil.d(TAG_NAME, "myPort:"+myPort);
		LogUtil.d(TAG_NAME, "recvQueueLen:"+recvQueueLen);
		LogUtil.d(TAG_NAME, "sendQueueLen:"+sendQueueLen);
		LogUtil.d(TAG_NAME, "maxRecvLen:"+maxRecvLen);
		LogUtil.d(TAG_NAME, "maxSendLen:"+maxSendLen);
		
		this.serverSocketAddress = new InetSocketAddress(serverAddress, serverPort);
		if (myPort > 0) {
			// Without a positive myPort no local address is bound and the system picks a port; the
			// address is used only in the channel branch.
			this.localAddress = new InetSocketAddress("0.0.0.0", myPort);
		}
		this.maxRecvLen = maxRecvLen;
		this.maxSendLen = maxSendLen;
		this.recvQueue = new Queue<byte[]>(recvQueueLen);
		this.sendQueue = new Queue<byte[]>(sendQueueLen);
	}
	
	// ゲッター
	public Queue<byte[]> getRecvQueue() {
		return recvQueue;
	}
	public Queue<byte[]> getSendQueue() {
		return sendQueue;
	}
	
	@Override
	public void run() {
		LogUtil.i(TAG_NAME, "start()");
		try {
			if (isUseChannel) {
				this.channel = DatagramChannel.open();
				this.channel.socket().setReuseAddress(true);
				if (this.localAddress != null) {
					LogUtil.d(TAG_NAME, "bind socket");
					this.channel.socket().bind(this.localAddress);
				}
				// Connecting limits the channel to datagrams from the server and lets plain read
				// and write work without addresses.
				this.channel.connect(this.serverSocketAddress);
				this.channel.configureBlocking(false);
				selector = Selector.open();
				this.channel.register(selector, SelectionKey.OP_READ);
			} else {
				this.socket = new DatagramSocket();
			}
		} catch (IOException e) {
			LogUtil.i(TAG_NAME, "prepare() failed");
			e.printStackTrace();
		}
		
		if (isUseChannel) {
			if (!this.channel.isConnected()) {
				LogUtil.i(TAG_NAME, "is Not Connected");
				stopRunning();
				return;
			}
		} else {
			try {
				this.socket.setSoTimeout(SOCKET_WAIT_TIME);
			} catch (SocketException e1) {
				e1.printStackTrace();
				return;
			}
		}
		
		try {
			Set<SelectionKey> keys;
			Iterator<SelectionKey> keyIterator;
			long tickCount1 = System.currentTimeMillis(), tickCount2;
			ByteBuffer buf = ByteBuffer.allocate(maxSendLen);
			while (this.running) {
				if (isUseChannel) {
					// Waits at most SOCKET_WAIT_TIME ms for data, so a pending send waits no more
					// than about 10 ms; when receiving is off the select is skipped and the loop
					// does not wait.
					if (maxRecvLen > 0 && selector.select(SOCKET_WAIT_TIME) > 0) {
						keys = selector.selectedKeys();
						keyIterator = keys.iterator();
						while (keyIterator.hasNext()) {
							SelectionKey key = keyIterator.next();
							// Selected keys must be removed by hand, or they would be reported
							// again on the next select.
							keyIterator.remove();
							DatagramChannel datagramChannel = (DatagramChannel) key.channel();
							ByteBuffer rbuf = ByteBuffer.allocate(maxRecvLen);
							datagramChannel.read(rbuf);
							rbuf.flip();
							// Each enqueued array is as long as its datagram; a longer datagram
							// than maxRecvLen is cut to maxRecvLen.
							byte[] bytes = new byte[rbuf.limit()];
							rbuf.get(bytes, 0, rbuf.limit());
							this.recvQueue.queueEnqueue(bytes);
						}
						tickCount2 = System.currentTimeMillis() - tickCount1;tickCount1 = System.currentTimeMillis();
					}
					
					// 送信チェック
					if (maxSendLen > 0) {
						buf.clear();
						byte[] bytes = this.sendQueue.queueDequeue();
						if (bytes != null) {
							// A queued array must fit in maxSendLen bytes, since buf was sized
							// once from it; put throws otherwise.
							buf.put(bytes);
							buf.flip();
							try {
								// A failed write drops that datagram and the loop goes on.
								this.channel.write(buf);
							} catch (IOException ioException) {
								LogUtil.i(TAG_NAME, "write failed");
							}
						}
					}
				} else  {
					// 受信チェック
					try {
						if (maxRecvLen > 0) {
							byte[] bytes = new byte[maxRecvLen];
							DatagramPacket dp = new DatagramPacket(bytes, bytes.length);
							// Same rule here: dp.getLength() bytes are enqueued.
							socket.receive(dp);
							this.recvQueue.queueEnqueue(Arrays.copyOf(bytes, dp.getLength()));
							tickCount2 = System.currentTimeMillis() - tickCount1;tickCount1 = System.currentTimeMillis();
						}
					} catch (SocketTimeoutException e) {}
					finally {
						// 送信チェック
						if (maxSendLen > 0) {
							byte[] sendData = new byte[maxSendLen];
							byte[] bytes = this.sendQueue.queueDequeue();
							if (bytes != null) {
								// The unconnected socket names the server address on each packet.
								DatagramPacket sendPacket = new DatagramPacket(bytes, bytes.length, this.serverSocketAddress);
								socket.send(sendPacket);
							}
						}
					}
				}
			}
		}
		catch (NotYetConnectedException e) {
			e.printStackTrace();
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		} finally {
			LogUtil.v(TAG_NAME, "stop()");
			stopRunning();
		}
	}

	// 受信実行中処理停止
	public void stopRunning() {
		// Clearing running ends the loop after its current pass; the channel is closed before the
		// selector, and each field is nulled even if its close fails.
		this.running = false;
		if (isUseChannel) {
			if (this.channel != null) {
				try {
					this.channel.close();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					this.channel = null;
				}
			}
			if (this.selector != null) {
				try {
					this.selector.close();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					this.selector = null;
				}
			}
		} else {
			if (this.socket != null) {
				this.socket.close();
				this.socket = null;
			}
		}
	}
}
