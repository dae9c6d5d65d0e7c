/*
 * Captures 8 kHz 16-bit PCM from an AudioRecord on a background thread and queues it as short[]
 * packets for a consumer to take from getQueue(). Creating a recorder also attaches echo
 * cancellation, noise suppression and gain control when the configuration asks for them and the
 * device supports them. While the sound is vanished or paused, the thread queues silent packets at
 * the packet rate instead of reading. pause() releases the recorder, and restart() builds a new
 * one. stop() clears the run flag, and the thread's exit disposes the recorder and its effects.
 */
package jp.co.bravino.MediaCtrler;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import java.util.Arrays;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.Util.Queue;

/**
 * AudioRecorderクラス
 * <br>
 * 音声録音を制御するクラス
 * 
 */
public class AudioRecorder {
	private static final String TAG_NAME = "AudioRecorder";

	private AudioRecord recorder;
	private AcousticEchoCanceler echoCanceler;
	private NoiseSuppressor noiseSuppressor;
	private AutomaticGainControl agc;

	private Queue<short[]> recQueue;
	/**
	 * When true, the thread queues zeroed packets instead of reading, so callers mute the input
	 * without stopping capture.
	 */
	private boolean isVanish = false;
	private boolean isStart = false;
	/**
	 * Set by pause() before the recorder is released and cleared by restart() only after a new
	 * recorder exists, so the thread never reads while it is true.
	 */
	private boolean isPause = false;

	private int packetSize;

	/**
	 * The recorder and its effects are built here, so start() can refuse to run when construction
	 * left it uninitialized.
	 */
	public AudioRecorder(int qlen, int packet_s, int audioSessionId) {

		recQueue = new Queue<short[]>(qlen);
		packetSize = packet_s;

		createRecorder(audioSessionId);
	}

	public Queue<short[]> getQueue() {
		return recQueue;
	}

	public boolean isStart() {
		return isStart;
	}

	public int getAudioSessionID() {
		int sessionID = recorder.getAudioSessionId();
		LogUtil.i(TAG_NAME, "AudioRecorder getSessionID = " + sessionID);
		return sessionID;
	}

	/**
	 * A session id of 0 makes createRecorder attach the effects to the recorder's own session.
	 */
	public AudioRecorder(int qlen, int packet_s) {
		this(qlen, packet_s, 0);
	}

	/**
	 * 音声録音の開始
	 * 
	 * @return 開始成功したtrue
	 */
	public boolean start() {
		if (isStart) {
			return false;
		}
		LogUtil.v(TAG_NAME, "start()");
		if (recorder == null) {
			LogUtil.w(TAG_NAME, "recorder is null");
			return false;
		} else if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			LogUtil.w(TAG_NAME, "recorder is not initialized");
			this.recorder = null;
			return false;
		}

		if (echoCanceler != null) {
			LogUtil.i(TAG_NAME, "EC state is " + echoCanceler.getEnabled());
		}
		if (noiseSuppressor != null) {
			LogUtil.i(TAG_NAME, "NS state is " + noiseSuppressor.getEnabled());
		}
		if (agc != null) {
			LogUtil.i(TAG_NAME, "AGC state is " + agc.getEnabled());
		}

		isStart = true;
		try {
			recorder.startRecording();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			LogUtil.w(TAG_NAME, "state= " + recorder.getState());
			return false;
		}


		new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					// 1パケット分の時間（ミリ秒）
					int sleepMiliTime =( packetSize * 1000 / 8000);

					boolean isChannelMono;
					if (MediaCtrlerConf.getAudioRecorderChannel() == AudioFormat.CHANNEL_IN_MONO) {
						isChannelMono = true;
					} else {
						isChannelMono = false;
					}
					boolean isRightMic = MediaCtrlerConf.isAudioRecorderMicPositionRight();

					// Stereo input interleaves two channels, so twice the packet length is read to
					// gain one packet per channel.
					short[] readBuf;
					if (isChannelMono) {
						readBuf = new short[packetSize];
					} else {
						readBuf = new short[packetSize * 2];
					}

					while (isStart) {
						Arrays.fill(readBuf, (short) 0);

						// While vanished or paused, a silent packet is queued every packet time,
						// so the consumer keeps receiving audio at the normal rate. It is
						// packetSize long, as one channel of a read is in stereo too.
						if (isVanish || isPause) {
							// A copy is queued because readBuf is cleared and refilled on every
							// pass.
							short[] sData = Arrays.copyOf(readBuf, packetSize);
							recQueue.queueEnqueue(sData);
							try {
								Thread.sleep(sleepMiliTime);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							int readLen;
							// pause() releases the recorder under the same lock, so no read meets
							// a released one.
							synchronized (AudioRecorder.this) {
								// Also returns 0 without reading when a pause has begun, because
								// the recorder may already be released.
								readLen = isPause ? 0 : recorder.read(readBuf, 0, readBuf.length);
							}
							if (readLen > 0) {
								if (isChannelMono) {
									short[] sData = Arrays.copyOf(readBuf, readLen);
									recQueue.queueEnqueue(sData);
								} else {
									// De-interleaves two frames per step: for readLen 8, main gets
									// readBuf[0], [2], [4], [6] and sub gets [1], [3], [5], [7].
									// Only the channel named by the mic-position setting is
									// queued.
									short[] main = new short[readLen / 2];
									short[] sub = new short[readLen / 2];
									for (int i = 0; i < readLen / 2; i += 2) {
										main[i] = readBuf[i * 2];
										main[i + 1] = readBuf[i * 2 + 2];
										sub[i] = readBuf[i * 2 + 1];
										sub[i + 1] = readBuf[i * 2 + 3];
									}
									if (isRightMic) {
										recQueue.queueEnqueue(sub);
									} else {
										recQueue.queueEnqueue(main);
									}
								}
								try {
									// Reads block until data is ready, so only a short yield is
									// needed here, unlike the full packet sleep of the silent
									// path.
									Thread.sleep(1);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (NegativeArraySizeException e) {
					e.printStackTrace();
				} finally {
					LogUtil.v(TAG_NAME, "finally");
					// Any exit of the loop, including via the caught exceptions, releases the
					// recorder and its effects, so start() after this finds recorder null.
					disposeRecorder();
					isStart = false;
				}
			}
		}).start();

		return true;
	}

	/**
	 * 音声録音の終了
	 */
	public void stop() {
		if (!isStart) {
			return;
		}
		LogUtil.v(TAG_NAME, "stop()");
		// Only signals the thread, and the recorder is released on the thread once its current
		// pass ends.
		isStart = false;
	}

	/**
	 * 音声を空にするかしないかの設定
	 * 
	 * @param vanishSound
	 *            true:空にする　false:空にしない
	 */
	public void setSoundVanish(boolean vanishSound) {
		this.isVanish = vanishSound;
	}

	/**
	 * Holds the same lock as the thread's read, so the release below cannot overlap a read in
	 * progress.
	 */
	public synchronized void pause() {
		isPause = true;
		disposeRecorder();
	}

	/**
	 * The new recorder uses its own session, so effects are re-created on it, and recording starts
	 * before the pause flag clears so the thread resumes reading from a running recorder.
	 */
	public void restart() {
		createRecorder(0);
		if (recorder != null) {
			recorder.startRecording();
		}
		isPause = false;
	}

	/**
	 * For each effect the same steps run: create it on the session, keep it if it is already
	 * enabled, otherwise enable it and release and drop it when enabling does not return SUCCESS.
	 */
	private void createRecorder(int audioSessionId) {
		this.recorder = new AudioRecord(MediaCtrlerConf.getAudioRecorderSource(), 8000,
				MediaCtrlerConf.getAudioRecorderChannel(), AudioFormat.ENCODING_PCM_16BIT,
				MediaCtrlerConf.getAudioRecorderBufSize());
		LogUtil.i(TAG_NAME, "Rec Source:" + recorder.getAudioSource());

		int sessionID;
		// Effects must be created on the session id they will process, so a caller-supplied id
		// takes precedence over the recorder's own.
		if (audioSessionId == 0) {
			sessionID = recorder.getAudioSessionId();
		} else {
			sessionID = audioSessionId;
		}
		LogUtil.i(TAG_NAME, "AudioRecorder sessionID = " + sessionID);

		// エコーキャンセラーを設定する
		echoCanceler = null;
		if (MediaCtrlerConf.getUseEchoCanceler() && AcousticEchoCanceler.isAvailable()) {
			echoCanceler = AcousticEchoCanceler.create(sessionID);
			if (echoCanceler == null) {
				LogUtil.i(TAG_NAME, "cannot create EchoCanceler");
			} else {
				boolean ret = echoCanceler.getEnabled();
				if (ret == true) {
					// 既に有効になった
					LogUtil.i(TAG_NAME, "already enabled EchoCanceler");
				} else {
					// 有効にする
					int ret2 = echoCanceler.setEnabled(true);
					if (ret2 != AudioEffect.SUCCESS) {
						LogUtil.i(TAG_NAME, "cannot enabled EchoCanceler");
						echoCanceler.release();
						echoCanceler = null;
					} else {
						LogUtil.i(TAG_NAME, "can use EchoCanceler");
					}
				}
			}
		} else {
			LogUtil.i(TAG_NAME, "cannot use EchoCanceler");
		}
		noiseSuppressor = null;
		if (MediaCtrlerConf.getUseNoiseSuppressor() && NoiseSuppressor.isAvailable()) {
			noiseSuppressor = NoiseSuppressor.create(sessionID);
			if (noiseSuppressor == null) {
				LogUtil.i(TAG_NAME, "cannot create NoiseSuppressor");
			} else {
				boolean ret = noiseSuppressor.getEnabled();
				if (ret == true) {
					// 既に有効になった
					LogUtil.i(TAG_NAME, "already enabled NoiseSuppressor");
				} else {
					// 有効にする
					int ret2 = noiseSuppressor.setEnabled(true);
					if (ret2 != AudioEffect.SUCCESS) {
						LogUtil.i(TAG_NAME, "cannot enabled NoiseSuppressor");
						noiseSuppressor.release();
						noiseSuppressor = null;
					} else {
						LogUtil.i(TAG_NAME, "can use NoiseSuppressor");
					}
				}
			}
		} else {
			LogUtil.i(TAG_NAME, "cannot use NoiseSuppressor");
		}
		agc = null;
		if (MediaCtrlerConf.getAutomaticGainControl() && AutomaticGainControl.isAvailable()) {
			agc = AutomaticGainControl.create(sessionID);

			if (agc == null) {
				LogUtil.i(TAG_NAME, "cannot create AutomaticGainControl");
			} else {
				boolean ret = agc.getEnabled();
				if (ret == true) {
					// 既に有効になった
					LogUtil.i(TAG_NAME, "already enabled AutomaticGainControl");
				} else {
					// 有効にする
					int ret2 = agc.setEnabled(true);
					if (ret2 != AudioEffect.SUCCESS) {
						LogUtil.i(TAG_NAME, "cannot enabled AutomaticGainControl");
						agc.release();
						agc = null;
					} else {
						LogUtil.i(TAG_NAME, "can use AutomaticGainControl");
					}
				}
			}
		} else {
			LogUtil.i(TAG_NAME, "cannot use AutomaticGainControl");
		}
	}

	/**
	 * Stops capture before releasing the effects and the recorder, and nulls the reference so
	 * start() and restart() see no recorder left over.
	 */
	private void disposeRecorder() {
		// 終了処理
		if (recorder != null) {
			recorder.stop();
		}
		if (noiseSuppressor != null) {
			noiseSuppressor.release();
		}
		if (echoCanceler != null) {
			echoCanceler.release();
		}
		if (agc != null) {
			agc.release();
		}
		if (recorder != null) {
			recorder.release();
		}
		recorder = null;
	}

}
