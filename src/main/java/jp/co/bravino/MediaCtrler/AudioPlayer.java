/*
 * Plays 8 kHz 16-bit PCM packets through a streaming AudioTrack, fed from a bounded queue that
 * producers fill through getQueue(). start() begins playback, writes one silent packet, and
 * launches a thread that dequeues each packet, scales it by the volume multiplier with clipping,
 * writes it as mono or as the left channel of stereo, then sleeps. The thread runs while isStart
 * is true and always stops and releases its track on exit; stop() only clears the flag and drops
 * the player reference. The isStart, player and volumeMultiplier fields are shared between caller
 * threads and the playback thread.
 */
package jp.co.bravino.MediaCtrler;

import android.media.AudioFormat;
import android.media.AudioTrack;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.Util.Queue;

/**
 * AudioPlayerクラス
 * <br>
 * 音声再生を制御するクラス
 * 
 */
public class AudioPlayer {
	private static final String TAG_NAME = "AudioPlayer";
	private AudioTrack player;
	private Queue<short[]> playQueue;

	/**
	 * Linear gain applied to every dequeued sample, derived from decibels in setAudioVolume; 1.0
	 * leaves samples unchanged.
	 */
	private double volumeMultiplier = 1.0;

	private int packetSize;

	/**
	 * Read by the playback loop as its run condition, so clearing it ends the thread after its
	 * current pass.
	 */
	boolean isStart = false;

	public Queue<short[]> getQueue() {
		return playQueue;
	}

	public boolean isStart() {
		return isStart;
	}

	public AudioPlayer(int qlen, int packet_s) {
		this(qlen, packet_s, 1981);
	}

	public AudioPlayer(int qlen, int packet_s, int audioSessionId) {

		this.playQueue = new Queue<short[]>(qlen);
		this.packetSize = packet_s;

		// The sample rate is fixed at 8000 Hz, matching the rate the playback thread uses to size
		// its sleep.
		player = new AudioTrack(MediaCtrlerConf.getAudioPlayerStreamType(), 8000,
				MediaCtrlerConf.getAudioPlayerChannel(), AudioFormat.ENCODING_PCM_16BIT,
				MediaCtrlerConf.getAudioPlayerBufSize(), AudioTrack.MODE_STREAM,
				audioSessionId);
		
		player.setStereoVolume(1.0f, 1.0f);

		LogUtil.i(TAG_NAME, "AudioTrack stream type = " + MediaCtrlerConf.getAudioPlayerStreamType());
		LogUtil.i(TAG_NAME, "AudioTrack sample rate = " + "8000");
		LogUtil.i(TAG_NAME, "AudioTrack channel = " + MediaCtrlerConf.getAudioPlayerChannel());
		LogUtil.i(TAG_NAME, "AudioTrack encoding = " + AudioFormat.ENCODING_PCM_16BIT);
		LogUtil.i(TAG_NAME, "AudioTrack buffer size = " + MediaCtrlerConf.getAudioPlayerBufSize());
		LogUtil.i(TAG_NAME, "AudioTrack mode = " + AudioTrack.MODE_STREAM);
		LogUtil.i(TAG_NAME, "AudioTrack sessionID = " + player.getAudioSessionId());
	}

	public int getPlayerSessionId() {
		int sessionID = player.getAudioSessionId();
		LogUtil.i(TAG_NAME, "AudioTrack getSessionID = " + sessionID);
		return sessionID;
	}
	
	/**
	 * 音声再生の開始
	 */
	public void start() {
		if (isStart) {
			return;
		}
		LogUtil.v(TAG_NAME, "start()");
		if (player == null) {
			LogUtil.w(TAG_NAME, "player is null");
			return;
		} else if (player.getState() != AudioTrack.STATE_INITIALIZED) {
			LogUtil.w(TAG_NAME, "player is not initialized");
			this.player = null;
			return;
		}

		isStart = true;
		player.play();
		// 最初に無音データを1パケット分書き込む
		player.write(new short[this.packetSize], 0, this.packetSize);
		// The thread plays this track and releases it, even after stop() has let go of it.
		final AudioTrack track = player;

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Dequeued packets may sit in the queue until this loop reaches them, and the
					// loop changes their samples in place.
					int sleepMiliTime = (packetSize / 8000) * 1000;

					boolean isChannelMono;
					if (MediaCtrlerConf.getAudioPlayerChannel() == AudioFormat.CHANNEL_OUT_MONO) {
						isChannelMono = true;
					} else {
						isChannelMono = false;
					}
					LogUtil.i(TAG_NAME, "isChannelMono =" + isChannelMono);

					// 一度でも再生したかどうか
					boolean hasPlayed = false;
					while (isStart) {
						short[] sData = playQueue.queueDequeue();
						if (sData != null) {
							// Gain and clip example: setAudioVolume(6) gives about 1.995, so a
							// sample of 20000 becomes about 39900 and is clamped to 32767.
							if (volumeMultiplier >= 0) {
								for (int i = 0; i < sData.length; i++) {
									double d = (double) sData[i] * volumeMultiplier;
									if (d > Short.MAX_VALUE) {
										d = Short.MAX_VALUE;
									} else if (d < Short.MIN_VALUE) {
										d = Short.MIN_VALUE;
									}

									sData[i] = (short) d;
								}
							}

							if (isChannelMono) {
								track.write(sData, 0, sData.length);
							} else {
								// ステレオの場合は左チャンネルのみに出力する
								short[] tmp = new short[sData.length * 2];
								for (int i = 0; i < sData.length; i++) {
									tmp[i * 2] = sData[i];
									tmp[i * 2 + 1] = 0;
								}
								track.write(tmp, 0, tmp.length);
							}
							hasPlayed = true;
							try {
								Thread.sleep(sleepMiliTime);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						} else {
							try {
								// Before the first packet has played, an empty queue is polled
								// every 1 ms so playback starts quickly.
								Thread.sleep(hasPlayed ? sleepMiliTime : 1);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (NullPointerException exception) {
					LogUtil.e(TAG_NAME, "AudioTrack Exeption", exception);
				} catch (Exception exception) {
					LogUtil.e(TAG_NAME, "AudioTrack Exeption", exception);
				} finally {
					LogUtil.v(TAG_NAME, "finally");
					// Runs on normal exit and on any exception, so the track captured at start is
					// always stopped and released and the player can be started again.
					track.stop();
					track.release();
					player = null;
					isStart = false;
				}
			}
		}).start();
	}

	/**
	 * 音声再生の終了
	 */
	public void stop() {
		if (!isStart) {
			return;
		}
		LogUtil.v(TAG_NAME, "stop()");
		// Clears the flag and lets go of the track, so a start before the thread has ended finds
		// player null. The thread stops and releases the track after its current pass.
		isStart = false;
		player = null;
	}

	/**
	 * 音声再生音量を入れる
	 * 
	 * @param volumeDB
	 *            dB
	 */
	public void setAudioVolume(int volumeDB) {
		if (volumeDB < -100) {
			volumeMultiplier = 0;
		} else {
			// Decibels map to amplitude as 10^(dB/20): -20 gives 0.1, 0 gives 1.0, and anything
			// below -100 mutes with 0.
			volumeMultiplier = Math.pow(10, (double) volumeDB / 20);
		}
		LogUtil.d(TAG_NAME, "volumeMultiplier" + volumeMultiplier);
	}
	
	/**
	 * Acts on the current player directly, so it has an effect only between start and stop.
	 */
	public void pause(){
		this.player.pause();
	}
	
	public void restart(){
		this.player.play();
	}
}
