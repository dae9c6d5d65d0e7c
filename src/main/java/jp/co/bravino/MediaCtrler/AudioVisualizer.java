/*
 * Attaches an Android Visualizer to an audio session and pushes captured data into one bounded
 * queue for a consumer. start() sets the largest capture size and registers a listener that,
 * depending on the waveform and fft flags, queues waveform bytes widened to shorts or per-bin FFT
 * magnitudes. Captures with all-zero data are not queued, and stop() disables and releases the
 * Visualizer, after which start() does nothing.
 */
package jp.co.bravino.MediaCtrler;

import android.media.audiofx.Visualizer;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.Util.Queue;

/**
 * AudioPlayerのデータをvisualizerに渡して使う場合に
 * Visualizerコントロールクラス
 * 
 * <br>
 * 音声のキャプチャ（波形） fft（強度）をキューで取得できるクラス
 * 
 */
public class AudioVisualizer {
	private static final String TAG_NAME = "AudioVisalizer";
	private Visualizer visualizer = null;
	/**
	 * Both waveform and FFT captures are queued here, so when both flags are set the consumer
	 * receives both kinds mixed.
	 */
	private Queue<short[]> fftQueue;

	private boolean waveform;
	private boolean fft;
	
	public Queue<short[]> getQueue() {
		return fftQueue;
	}

	public AudioVisualizer(int audioSessionId, boolean waveform, boolean fft, int queueLength ) {
		fftQueue = new Queue<short[]>(queueLength);

		// Attaches to the given session, so captures follow whatever audio that session produces.
		visualizer = new Visualizer(audioSessionId);
		this.waveform = waveform;
		this.fft = fft;
	}

	/**
	 * 音声キャプチャ開始
	 */
	public void start() {

		if (visualizer == null) {
			return;
		}
		final int PACKET_NUM = 8000;
		final int maxRate = Visualizer.getMaxCaptureRate();

		// find max
		final int size = Visualizer.getCaptureSizeRange()[1];
		// The Visualizer must be disabled while its capture size is changed.
		visualizer.setEnabled(false);
		visualizer.setCaptureSize(size);

		LogUtil.i(TAG_NAME, "maxRate:"+maxRate);
		LogUtil.i(TAG_NAME, "size:"+size);

		// The listener is registered at half the maximum capture rate, with the constructor's
		// flags choosing which callbacks fire.
		visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {

			@Override
			public void onWaveFormDataCapture(final Visualizer visualizer, final byte[] wave, final int rate) {

				/**
				 * The waveform bytes are signed and centered on zero. wave.lenth
				 * should equal the capture size.
				 */
				LogUtil.i(TAG_NAME, "onWaveFormDataCapture:"+wave.length);
				final short[] sData = new short[wave.length];
				boolean isGet = false;

				for (int i = 0; i < wave.length; i++) {
					if (wave[i] != 0) {
						isGet = true;
					}
					sData[i] = wave[i];
					LogUtil.i(TAG_NAME, "onWaveFormDataCapture:i:"+wave[i]);
				}
				if (isGet) {
					// 0じゃない場合のみEnqueue
					fftQueue.queueEnqueue(sData);
				}
			}

			@Override
			public void onFftDataCapture(final Visualizer visualizer, final byte[] fft, final int rate) {
				// Finds the largest-magnitude byte from index 2 on, for logging only, and skips
				// the capture when every byte from 2 up is zero.
				int fMax = 2;
				int xMax = Math.abs(fft[2]);
				for (int i = 2; i < fft.length; i++) {
					if (xMax < Math.abs(fft[i])) {
						xMax = Math.abs(fft[i]);
						fMax = i;
					}
				}

				if (xMax == 0) {
					return;
				}
				LogUtil.i(TAG_NAME, "fft->0:"+fft[0]);
				LogUtil.i(TAG_NAME, "fft->"+fMax+":"+fft[fMax]);
				if (fMax + 1 < fft.length) {
					LogUtil.i(TAG_NAME, "fft->"+(fMax+1)+":"+fft[fMax+1]);
				}

				double bunkaino = 430;
				
				// Each bin's magnitude goes to its index of the queued array; an all-silent
				// capture is not queued.
				final short[] sData = new short[PACKET_NUM];
				boolean isGet = false;
				for (int i = 1; i < (fft.length / 2); i++) {
					float ffrequency = (float) ((i) * bunkaino);
					// Bytes i*2 and i*2+1 are taken as the real and imaginary parts of bin i, so
					// the level is sqrt(re²+im²); for example 3 and 4 give 5.
					double magnitude = Math.sqrt(Math.pow(fft[i * 2], 2) + Math.pow(fft[i * 2 + 1], 2));
					short level = (short) magnitude;
					sData[i] = level;
					if (level != 0) {
						if (ffrequency < 4000) {
							LogUtil.i(TAG_NAME, "fft->"+i+":"+ffrequency+":"+level);
						}
						isGet = true;
					}
				}
				if (isGet) {
					// 0じゃない場合のみEnqueue

					fftQueue.queueEnqueue(sData);
				}
			}
		}, maxRate / 2, waveform, fft);

		visualizer.setEnabled(true);
		
		int rate = visualizer.getSamplingRate();
		LogUtil.i(TAG_NAME, "rate:"+rate);

	}

	/**
	 * 音声キャプチャ終了
	 */
	public void stop() {
		// After release the field is nulled, so later start() calls return at once.
		if (visualizer != null) {
			visualizer.setEnabled(false);
			visualizer.release();
		}
		visualizer = null;
	}

}
