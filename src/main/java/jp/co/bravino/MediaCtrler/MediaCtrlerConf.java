/*
 * Fixed audio settings read by the player and the recorder. They are the voice-call stream and
 * communication source, mono in and out, one shared buffer size, and echo canceller, noise
 * suppressor and gain control all switched on. Every getter returns a constant, so a change here
 * reaches every caller.
 */
package jp.co.bravino.MediaCtrler;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;

/**
 * Audio settings shared by the player, the recorder and the screens that set the volume stream.
 * 8000 Hz 16-bit mono, as the RTP codecs use.
 */
public class MediaCtrlerConf {

	// 200 ms of 8000 Hz 16-bit mono
	private static final int BUF_SIZE = 8000 * 2 / 5;

	public static int getAudioPlayerStreamType() {
		return AudioManager.STREAM_VOICE_CALL;
	}

	public static int getAudioPlayerChannel() {
		return AudioFormat.CHANNEL_OUT_MONO;
	}

	/**
	 * Player and recorder share BUF_SIZE, which is 8000 × 2 / 5 = 3200 bytes.
	 */
	public static int getAudioPlayerBufSize() {
		return BUF_SIZE;
	}

	public static int getAudioRecorderSource() {
		return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
	}

	public static int getAudioRecorderChannel() {
		return AudioFormat.CHANNEL_IN_MONO;
	}

	public static int getAudioRecorderBufSize() {
		return BUF_SIZE;
	}

	public static boolean isAudioRecorderMicPositionRight() {
		return false;
	}

	public static boolean getUseEchoCanceler() {
		return true;
	}

	public static boolean getUseNoiseSuppressor() {
		return true;
	}

	public static boolean getAutomaticGainControl() {
		return true;
	}
}
