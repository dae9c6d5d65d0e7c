/*
 * Drains a bounded queue of received JPEG frames on its own thread and hands each frame to
 * LiveChatCallback_v2.onDrawPlayerView. Producers fill the queue through getQueue(). start()
 * launches the loop, and stop() only clears the flag, so the thread ends at its next check.
 */
package jp.co.bravino.MediaCtrler;

import jp.co.bravino.LiveChatService.LiveChatCallback_v2;
import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.Util.Queue;

/**
 * VideoPlayerクラス
 * <br>
 * 受信したJPEG画像をキューから取り出して表示先へ渡すクラス
 */
public class VideoPlayer {
	private static final String TAG_NAME = "VideoPlayer";
	// 表示の間隔 (ms)
	private static final int DRAW_INTERVAL = 10;
	private Queue<byte[]> playQueue;
	/**
	 * This field is volatile so that the drawing thread sees a stop() made from another thread.
	 */
	private volatile boolean isStart = false;

	public VideoPlayer(int qlen) {
		this.playQueue = new Queue<byte[]>(qlen);
	}

	public Queue<byte[]> getQueue() {
		return playQueue;
	}

	/**
	 * 表示の開始
	 */
	public void start() {
		if (isStart) {
			return;
		}
		LogUtil.v(TAG_NAME, "start()");
		isStart = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (isStart) {
					byte[] jpeg = playQueue.queueDequeue();
					if (jpeg != null) {
						LiveChatCallback_v2.onDrawPlayerView(jpeg);
						continue;
					}
					try {
						// The loop sleeps only when the queue gave null, so a backlog is drained
						// without pause.
						Thread.sleep(DRAW_INTERVAL);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		}).start();
	}

	/**
	 * 表示の停止
	 */
	public void stop() {
		LogUtil.v(TAG_NAME, "stop()");
		isStart = false;
	}
}
