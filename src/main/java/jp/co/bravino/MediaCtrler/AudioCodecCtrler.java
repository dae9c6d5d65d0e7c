package jp.co.bravino.MediaCtrler;

/**
 * AudioCodecCtrlerクラス<br>
 * <br>
 * 音声圧縮を制御するクラス<br>
 * 
 */
public class AudioCodecCtrler {
	static {
		// The native codec methods below bind to this library, which is loaded once when the class
		// is first initialised.
		System.loadLibrary("a9sip");
	}

	private native void g711uInitialize();

	private native void g711uFinalize();

	private native int g711uEncode(short[] sdata, byte[] edata, int sdata_size);

	private native int g711uDecode(byte[] edata, short[] ddata, int edata_size);

	private native void speexInitialize();

	private native void speexFinalize();

	private native int speexEncode(short[] sdata, byte[] edata, int sdata_size);

	private native int speexDecode(byte[] edata, short[] ddata, int edata_size);

	/**
	 * SPEEX and G711U run in native code. LPCM and NOCMP are converted here, at two bytes per
	 * sample.
	 */
	public enum CODEC_TYPE {
		SPEEX, G711U, LPCM, NOCMP
	}

	private CODEC_TYPE codecType;

	/**
	 * AudioCodecCtler 
	 * 
	 * @param type
	 *            音声圧縮のタイプ
	 */
	public AudioCodecCtrler(CODEC_TYPE type) {
		codecType = type;
	}

	/**
	 * 音声圧縮の初期化を行う
	 */
	public void codecInitialize() {
		// Only the native codecs hold state to set up. LPCM and NOCMP need no initialisation or
		// finalisation.
		if (codecType.equals(CODEC_TYPE.SPEEX)) {
			speexInitialize();
		} else if (codecType.equals(CODEC_TYPE.G711U)) {
			g711uInitialize();
		}
	}

	/**
	 * 音声圧縮の終了を行う
	 */
	public void codecFinalize() {
		if (codecType.equals(CODEC_TYPE.SPEEX)) {
			speexFinalize();
		} else if (codecType.equals(CODEC_TYPE.G711U)) {
			g711uFinalize();
		}
	}

	/**
	 * 音声圧縮を行う
	 * 
	 * @param sdata
	 *            圧縮対象のData(PCM)
	 * @param sdata_size
	 *            圧縮対象のデータサイズ
	 * @param edata
	 *            圧縮されたData
	 * @return 圧縮後のデータサイズ
	 */
	public int codecEncode(short[] sdata, byte[] edata, int sdata_size) {
		int size = 0;
		if (codecType.equals(CODEC_TYPE.SPEEX)) {
			size = speexEncode(sdata, edata, sdata_size);
		} else if (codecType.equals(CODEC_TYPE.G711U)) {
			size = g711uEncode(sdata, edata, sdata_size);
		} else if (codecType.equals(CODEC_TYPE.LPCM)) {
			// Big-endian: 0x1234 is written as 0x12, 0x34. edata must hold at least sdata_size * 2
			// bytes.
			for (int i = 0; i < sdata_size ; i++) {
				edata[i * 2] = (byte) ((sdata[i] & 0xff00) >> 8 & 0x00ff);
				edata[i * 2 + 1] = (byte) (sdata[i] & 0x00ff);
			}
			size = sdata_size * 2;
		} else if (codecType.equals(CODEC_TYPE.NOCMP)) {
			// Little-endian: 0x1234 is written as 0x34, 0x12.
			for (int i = 0; i < sdata_size; i++) {
				edata[i * 2 + 1] = (byte) ((sdata[i] & 0xff00) >> 8 & 0x00ff);
				edata[i * 2] = (byte) (sdata[i] & 0x00ff);
			}
			size = sdata_size * 2;
		}
		return size;
	}

	/**
	 * 音声圧縮を解凍解除する
	 * 
	 * @param edata
	 *            解凍対象のData(圧縮)
	 * @param edata_size
	 *            解凍対象のデータサイズ
	 * @param ddata
	 *            解凍されたData(PCM)
	 * @return 解凍後のデータサイズ
	 */
	public int codecDecode(byte[] edata, short[] ddata, int edata_size) {
		int size = 0;
		if (codecType.equals(CODEC_TYPE.SPEEX)) {
			size = speexDecode(edata, ddata, edata_size);
		} else if (codecType.equals(CODEC_TYPE.G711U)) {
			size = g711uDecode(edata, ddata, edata_size);
		} else {
			// Each is read in the byte order codecEncode writes: LPCM big-endian, so bytes 0x12, 0x34
			// give 0x1234, and NOCMP little-endian, so bytes 0x34, 0x12 give 0x1234. A trailing odd
			// byte is ignored, and decoding stops once ddata is full.
			int high = codecType.equals(CODEC_TYPE.LPCM) ? 0 : 1;
			for (int i = 0; i < (edata_size / 2); i++) {
				if (i >= ddata.length) {
					break;
				}
				ddata[i] = (short) ((((edata[i * 2 + high] & 0x000000FF) << 8) & 0xFF00) | (edata[i * 2 + 1 - high] & 0x000000FF));
			}
			// Returns the input byte count, not the number of samples written.
			size = edata_size;
		}
		return size;
	}

	/**
	 * DTMFを読み込む際の高い方のHzを取得する
	 * 
	 * @param key
	 *            対象のDTMF
	 * @return Hz数
	 */
	public static int getDtmfHighHz(byte key) {
		// Column frequency of the DTMF keypad. Keys outside 0 to 11 give 0.
		int hz = 0;
		if (key == 1 || key == 4 || key == 7 || key == 10) {
			hz = 1209;
		}
		if (key == 2 || key == 5 || key == 8 || key == 0) {
			hz = 1336;
		}
		if (key == 3 || key == 6 || key == 9 || key == 11) {
			hz = 1477;
		}
		return hz;
	}

	/**
	 * DTMFを読み込む際の低い方のHzを取得する
	 * 
	 * @param key
	 *            対象のDTMF
	 * @return Hz数
	 */
	public static int getDtmfLowHz(byte key) {
		// Row frequency of the DTMF keypad. Keys outside 0 to 11 give 0.
		int hz = 0;
		if (key == 1 || key == 2 || key == 3) {
			hz = 697;
		}
		if (key == 4 || key == 5 || key == 6) {
			hz = 770;
		}
		if (key == 7 || key == 8 || key == 9) {
			hz = 852;
		}
		if (key == 0 || key == 10 || key == 11) {
			hz = 941;
		}
		return hz;
	}

}
