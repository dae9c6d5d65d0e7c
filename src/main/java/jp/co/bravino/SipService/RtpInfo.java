/*
 * Builds outgoing RTP-style packets from a per-stream header state, and reads fields or the
 * payload out of received ones. The constructor picks a random SSRC and starts with sequence 1,
 * timestamp 0 and the marker set. Each getRtpPacket call writes the 12-byte header from the
 * current state, appends the payload and then advances the state, so calls must follow send order.
 * The static helpers read a fixed 12-byte header and keep no state.
 */
package jp.co.bravino.SipService;

import java.util.Random;

import jp.co.bravino.MediaCtrler.AudioCodecCtrler.CODEC_TYPE;

public class RtpInfo {
	private static byte RTP_VERSION = 2;
	
	private byte version = RTP_VERSION;
	private byte p = 0;
	private byte x = 0;
	private byte cc = 0;
	private byte m;
	private byte pt;
	private short seq;
	private int ts;
	private int ssrc;

	public RtpInfo(CODEC_TYPE type) {
		setpt(type, 0, false);
		this.m = 1;
		this.seq = 1;
		this.ts = 0;
		// nextInt(Integer.MAX_VALUE) gives a non-negative SSRC from 0 to 2147483646, chosen once
		// per instance.
		this.ssrc = new Random().nextInt(Integer.MAX_VALUE);
	}

	// ペイロードのみ取得
	public static byte[] getRtpPayloadFromRtpPacket(byte[] buf, int size) {
		// Assumes a fixed 12-byte header with no CSRC list or extension; a size below 12 gives a
		// negative length and throws.
		byte[] rtpPayload = new byte[size - 12];

		for (int i = 0; i < rtpPayload.length; i++) {
			rtpPayload[i] = buf[12 + i];
		}

		return rtpPayload;
	}

	// パケットから順序番号取得
	public static short getSeq(byte[] buf) {
		if (buf.length < 4) {
			return -1;
		}

		// Bytes 2 and 3 form the big-endian sequence number; masking with 0xFF stops sign
		// extension, so 0x12,0x34 gives 0x1234.
		short seq = (short) (buf[2] & 0xFF);
		seq <<= 8;
		seq |= buf[3] & 0xFF;
		return seq;
	}

	public byte[] getRtpPacket(byte[] payloadBuff, int payyloadSize, int sampleNum, CODEC_TYPE type, int dtmfMode, boolean isDTMF) {
		byte[] buff = new byte[payyloadSize + 12];
		// The payload type is chosen again on each call, so one instance can switch between codec
		// and DTMF packets.
		setpt(type, dtmfMode, isDTMF);
		buff[0] = (byte) 0x00;
		buff[0] |= (byte) ((version << 6) & 0xC0);
		buff[0] |= (byte) ((p << 5) & 0x20);
		buff[0] |= (byte) ((x << 1) & 0x1E);
		buff[0] |= (byte) (cc & 0x01);

		buff[1] = (byte) 0x00;
		buff[1] |= (byte) ((m << 7) & 0x80);
		buff[1] |= (byte) (pt & 0x7F);

		buff[2] = (byte) 0x00;
		buff[2] |= (byte) ((seq & 0xFF00) >> 8);
		buff[3] = (byte) 0x00;
		buff[3] |= (byte) (seq & 0x00FF);

		buff[4] = (byte) 0x00;
		buff[4] |= (byte) ((ts & 0xFF000000) >> 24);
		buff[5] = (byte) 0x00;
		buff[5] |= (byte) ((ts & 0x00FF0000) >> 16);
		buff[6] = (byte) 0x00;
		buff[6] |= (byte) ((ts & 0x0000FF00) >> 8);
		buff[7] = (byte) 0x00;
		buff[7] |= (byte) ((ts & 0x000000FF));

		buff[8] = (byte) 0x00;
		buff[8] |= (byte) ((ssrc & 0xFF000000) >> 24);
		buff[9] = (byte) 0x00;
		buff[9] |= (byte) ((ssrc & 0x00FF0000) >> 16);
		buff[10] = (byte) 0x00;
		buff[10] |= (byte) ((ssrc & 0x0000FF00) >> 8);
		buff[11] = (byte) 0x00;
		buff[11] |= (byte) ((ssrc & 0x000000FF));

		for (int i = 0; i < payyloadSize; i++) {
			buff[i + 12] = payloadBuff[i];
		}

		// Only the first packet keeps the marker bit. After each packet the sequence rises by one
		// and the timestamp by sampleNum, so 160-sample frames go 1/0, then 2/160, then 3/320. The
		// short sequence wraps from 32767 to -32768, which still encodes as 0x8000.
		this.m = 0x00;
		this.seq++;
		this.ts += sampleNum;
		return buff;
	}

	// RTPパケットのヘッダを解析（結果は使用しない）
	public static void parseHeader(byte[] buff) {
		byte version = 0x00;
		byte p = 0x00;
		byte x = 0x00;
		byte cc = 0x00;
		byte m = 0x00;
		byte pt = 0x00;
		short seq = 0x0000;
		int ts = 0x00000000;
		int ssrc = 0x00000000;

		cc = (byte) (buff[0] & 0x01);
		x = (byte) ((buff[0] & 0x1E) >> 1);
		p = (byte) ((buff[0] & 0x20) >> 5);
		version = (byte) ((buff[0] & 0xC0) >> 6);

		pt = (byte) (buff[1] & 0x7F);
		m = (byte) ((buff[1] & 0x80) >> 7);

		seq |= (buff[2] & 0xFF);
		seq <<= 8;
		seq |= (buff[3] & 0xFF);

		ts |= (buff[4] & 0xFF);
		ts <<= 8;
		ts |= (buff[5] & 0xFF);
		ts <<= 8;
		ts |= (buff[6] & 0xFF);
		ts <<= 8;
		ts |= (buff[7] & 0xFF);

		ssrc |= (buff[8] & 0xFF);
		ssrc <<= 8;
		ssrc |= (buff[9] & 0xFF);
		ssrc <<= 8;
		ssrc |= (buff[10] & 0xFF);
		ssrc <<= 8;
		ssrc |= (buff[11] & 0xFF);
	}

	private void setpt(CODEC_TYPE codec, int dtmfMode, boolean isDTMF) {
		// Payload type 101 is used only when isDTMF is true and dtmfMode is 1; otherwise the codec
		// decides, and any codec not listed gets 10, the same as LPCM.
		if (isDTMF && dtmfMode == 1) {
			this.pt = 101;
		} else if (codec.equals(CODEC_TYPE.G711U)) {
			this.pt = 0;
		} else if (codec.equals(CODEC_TYPE.SPEEX)) {
			this.pt = 110;
		} else if (codec.equals(CODEC_TYPE.LPCM)) {
			this.pt = 10;
		} else {
			this.pt = 10;
		}
	}
}
