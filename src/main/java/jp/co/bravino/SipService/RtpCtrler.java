/*
 * Runs the RTP audio path of a call. prepare builds a UDP socket, recorder, player, codec and
 * packet builder, and start launches two worker threads that share the running flag. The send
 * thread takes recorded 160-sample buffers, or in-band DTMF buffers while a tone is playing,
 * encodes them and queues RTP packets on the socket. The receive thread takes packets from the
 * socket, decodes the payload and queues samples for the player. stop clears running, stops the
 * devices and waits for both threads to finish; prepare must run before start.
 */
package jp.co.bravino.SipService;

import jp.co.bravino.MediaCtrler.AudioCodecCtrler;
import jp.co.bravino.MediaCtrler.AudioPlayer;
import jp.co.bravino.MediaCtrler.AudioRecorder;
import jp.co.bravino.SocketCtrler.UdpSocketCtrler;
import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.Util.Queue;

public class RtpCtrler 
{
    private final static String TAG_NAME = "RtpCtrler";
    private final static boolean IS_TEST = false;
    private static final int TEST_NUM = 400;
    /**
     * Samples per packet; at 8000 Hz this is 20 ms of audio, and the send, receive and DTMF code
     * all size their buffers by it.
     */
    private static final int PACKET_NUM = 160;

    /**
     * Created at class load, so getInstance returns this same object, and methods that use
     * instance.x and those that use x act on the same fields.
     */
    private static RtpCtrler instance = new RtpCtrler();

    /**
     * Milliseconds the receive thread sleeps when no packet is waiting or audio is paused.
     */
    private static final int SLEEP_TIME_WAIT_RECV_QUEUE = 1;

    private static final int MAX_QUEUE_LEN_RECV = 25;
    private static final int MAX_QUEUE_LEN_SEND = 25;
    private static final int MAX_QUEUE_LEN_DTMF_SEND = 25;
    private static final int MAX_QUEUE_LEN_AUDIO_PLAYER = 25;
    private static final int MAX_QUEUE_LEN_AUDIO_RECORDER = 3;

    private static final int  DTMF_INBAND_SEND_NUM = 25;
    /**
     * A cap of 250 packets, which at 20 ms per packet limits an in-band tone to 5 seconds.
     */
    private static final int  DTMF_INBAND_SEND_MAX_NUM = DTMF_INBAND_SEND_NUM * 10;
    private int dtmfInbandSendNum;
    private static final int  DTMF_VOLUME = 1000;
    private static final int  DTMF_SLEEP_AFTER_SEND = 250;
    private Queue<short[]> dtmfSendQueue;

    private UdpSocketCtrler socket;
    private AudioRecorder recorder;
    private AudioPlayer player;
    private AudioCodecCtrler codecCtrler;
    private AudioCodecCtrler.CODEC_TYPE codecType;

    private RtpInfo rtpInfo;
    /**
     * Both worker threads use it as their loop condition while stop clears it from the caller's
     * thread; volatile makes that change visible to them.
     */
    private volatile boolean running;
    /**
     * Set by the worker threads for as long as they run; stop waits until both are false.
     */
    private boolean isSendingAudio;
    private boolean isReceivingAudio;

    /**
     * Wall-clock milliseconds of the last received packet, refreshed even while paused; rtpTime
     * measures from it.
     */
    private double lastRecvTime;
    private boolean pauseAudio;
    /**
     * True while sendDtmf is feeding in-band tone buffers, which switches the send thread from
     * microphone input to the DTMF queue.
     */
    boolean sendingDtmf;

    private RtpCtrler(){
    }

    public static synchronized RtpCtrler getInstance(){
        if( instance == null ){
            instance = new RtpCtrler();
        }
        return instance;
    }

    /**
     * Logs and returns 1 while running, otherwise 0.
     */
    public int getRunning(){
        int ret = 0;
        if( instance == null ) {
            LogUtil.i(TAG_NAME, "getRunning=" + 0);
            ret = 0;
        } else if( instance.running == true ){
            LogUtil.i(TAG_NAME, "getRunning=" + 1);
            ret = 1;
        } else {
            LogUtil.i(TAG_NAME, "getRunning=" + 0);
    		ret = 0;
        }
        return ret;
    }

    public void prepare(String servAddress, int servPort, int myPort, int payloadType) {
        LogUtil.v(TAG_NAME, "prepare");
        LogUtil.v(TAG_NAME, "addr:" + servAddress);
        LogUtil.v(TAG_NAME, "port:" + servPort);
        LogUtil.v(TAG_NAME, "myPort:" + myPort);
        LogUtil.v(TAG_NAME, "type:" + payloadType);

        instance.codecType = AudioCodecCtrler.CODEC_TYPE.G711U;
        // Payload types 0, 10 and 110 select G711U, LPCM and SPEEX; any other value keeps the
        // G711U default set just above.
        switch (payloadType) {
        case 0: 
            instance.codecType = AudioCodecCtrler.CODEC_TYPE.G711U; 
            break;
        case 10: 
            instance.codecType = AudioCodecCtrler.CODEC_TYPE.LPCM; 
            break;
        case 110: 
            instance.codecType = AudioCodecCtrler.CODEC_TYPE.SPEEX; 
            break;
        }

        instance.socket = new UdpSocketCtrler(servAddress, servPort, myPort, MAX_QUEUE_LEN_RECV, 
				MAX_QUEUE_LEN_SEND, 340, 340);
        // The recorder is built before the player because the player is given the recorder's audio
        // session ID.
        instance.recorder = new AudioRecorder(MAX_QUEUE_LEN_AUDIO_RECORDER, PACKET_NUM); 

        instance.player = new AudioPlayer(MAX_QUEUE_LEN_AUDIO_PLAYER, PACKET_NUM,
                instance.recorder.getAudioSessionID()); 

        instance.codecCtrler = new AudioCodecCtrler(instance.codecType);
        instance.rtpInfo = new RtpInfo(instance.codecType);

        instance.running = false;
        instance.isSendingAudio = false;
        instance.isReceivingAudio = false;
        // Starting the clock here means rtpTime counts from prepare until the first packet
        // arrives.
        instance.lastRecvTime = System.currentTimeMillis();
        instance.pauseAudio = false;
        instance.sendingDtmf = false;

        instance.dtmfInbandSendNum = DTMF_INBAND_SEND_NUM;
        // A fresh DTMF queue drops any tone buffers left over from an earlier session.
        instance.dtmfSendQueue = new Queue<short[]>(MAX_QUEUE_LEN_DTMF_SEND);
    }

    public void start() {
        // The codec and devices start before running is set, and running is set before the threads
        // start, so both loops see true on their first check.
        instance.codecCtrler.codecInitialize();
        instance.player.start();
        instance.recorder.start();
        instance.socket.start();
        instance.running = true;

        new Thread(new Runnable() {
                public void run() {
                    instance.isSendingAudio = true;
                    try {
                        short[] input = new short[PACKET_NUM];
                        while (instance.running) {
                            // Both queues are drained on each pass, so while sendingDtmf is true
                            // recorded buffers are dequeued and discarded, and microphone audio
                            // resumes only after the tone.
                            short[] dtmfBuf = instance.dtmfSendQueue.queueDequeue();
                            short[] recBuf = instance.recorder.getQueue().queueDequeue();
                            if(dtmfBuf != null && instance.sendingDtmf){
                                System.arraycopy(dtmfBuf, 0, input, 0, input.length);
                            }
                            else if(recBuf != null && !instance.sendingDtmf){
                                // Copies recBuf.length samples, so a recorder buffer longer than
                                // PACKET_NUM throws and ends this thread through the catch below.
                                System.arraycopy(recBuf, 0, input, 0, recBuf.length);
                            }
                            else{
                                // With nothing usable to send, the loop tries again at once.
                                continue;
                            }

                            // Sized at two bytes per 16-bit sample; codecEncode returns the byte
                            // count it used, and only that many bytes go into the packet.
                            byte[] output = new byte[input.length * 2];
                            int outputSize = instance.codecCtrler.codecEncode(input,
                                    output, input.length);
                            // The sample count, 160, is passed as the time argument, with DTMF
                            // mode 0 and isDtmf false.
                            enqueueRtpPacket(output, outputSize, input.length, 0, false);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        instance.isSendingAudio = false;
                    }
                }
            }).start();

        new Thread(new Runnable() {
                public void run() {
                    instance.isReceivingAudio = true;
                    short lastSeq = 0;
                    short seq;
                    try {
                        while (instance.running) {
                            byte[] rtpPacket = instance.socket.getRecvQueue().queueDequeue();
							if (rtpPacket == null ){
								try {
									Thread.sleep(SLEEP_TIME_WAIT_RECV_QUEUE);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								continue;
							}else{
                            	// Updated before the pause check so rtpTime keeps tracking packet
                            	// arrival while playback is paused.
                            	instance.lastRecvTime = System.currentTimeMillis();
								// While paused, each received packet is dequeued and then
								// discarded.
								if (pauseAudio){
									try {
										Thread.sleep(SLEEP_TIME_WAIT_RECV_QUEUE);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									continue;
								}
                            	seq = RtpInfo.getSeq(rtpPacket);
                            	// A sequence number of 0 right after 127 counts as continuous; any
                            	// other gap is only logged, and the packet is still played, e.g.
                            	// lastSeq 5 followed by seq 8 logs "packet loss:2".
                            	if (seq != lastSeq + 1 && 
										!(seq == 0 && lastSeq == 127)){
                            	    LogUtil.v(TAG_NAME, "packet loss:" +
                            	            (seq - lastSeq - 1));
                            	}
	                            lastSeq = seq;

    	                        byte[] input = RtpInfo.getRtpPayloadFromRtpPacket(rtpPacket, 
        	                            rtpPacket.length);


        	                    // The output buffer holds PACKET_NUM samples, the buffer size the
        	                    // player was created with.
        	                    short[] output = new short[PACKET_NUM];
            	                instance.codecCtrler.codecDecode(input,
                	                    output, input.length);
                    	        instance.player.getQueue().queueEnqueue(output);
							}
                        }
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						instance.isReceivingAudio = false;
                	}
				}
        	}).start();
	}

    public void stop() {
        LogUtil.v(TAG_NAME, "stop------------->" + instance.running);
        if (instance.running) {
            // Cleared first so both worker loops exit at their next check.
            instance.running = false;
            try {
                instance.socket.stopRunning();
                instance.player.stop();
                instance.recorder.stop();

                // Polls every 100 ms until both threads have left their loops and the recorder and
                // player report stopped; only then is the codec finalized, so no thread is still
                // encoding or decoding.
                while (instance.isSendingAudio || instance.isReceivingAudio
 						|| instance.recorder.isStart() || instance.player.isStart()){
                    Thread.sleep(100);
                }
				instance.pauseAudio = false;
                instance.codecCtrler.codecFinalize();

            } catch (java.lang.NullPointerException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally{
                LogUtil.v(TAG_NAME,"<-------------stop");
            }
        }
    }

    /**
     * Runs on the send thread and also on the sendDtmf caller's thread for mode 1; synchronization
     * serializes packet building through the shared rtpInfo.
     */
    private synchronized void enqueueRtpPacket(byte[] rtpPayload, int payloadLen, 
            int time, int dtmfMode, boolean isDtmf){
        byte[] rtpPacket = instance.rtpInfo.getRtpPacket(rtpPayload, payloadLen, 
                time, instance.codecType, dtmfMode, isDtmf);
        if (isDtmf){
            RtpInfo.parseHeader(rtpPacket);
        }
        instance.socket.getSendQueue().queueEnqueue(rtpPacket);
    }

    public void sendDtmf(String dialKey, byte dtmfMode) {
        if( instance.running == true ){
            int size = 4;
            byte[] payload = new byte[size];
            // "*" maps to 10, "#" to 11 and digits to 0 to 9; any other key, such as "10" or a
            // letter, returns without sending anything.
            if (dialKey.equals("#")){
                payload[0] = 0x0b;
            }
            else if (dialKey.equals("*")){
                payload[0] = 0x0a;
            }
            else{
                try{
                    int dial = Integer.valueOf(dialKey);
                    if ((dial < 0) || (dial > 9)){
                        return;
                    }
                    payload[0] = (byte)dial;
                }catch(NumberFormatException e){
                    return;
                }
            }

            // mode 2: in-band tones mixed into the audio stream
            if (dtmfMode == 2){
                instance.sendingDtmf = true;
                // Sample count for the whole tone; with the default of 25 packets this is 4000
                // samples, or 500 ms.
                int creatPackets = dtmfInbandSendNum * PACKET_NUM;
				short[] buf = makeDtmfInband(payload[0], creatPackets);
                // one packet of PACKET_NUM samples lasts 20 ms at 8000 Hz
                int sleepTime = 20;
                int startingReadPoint = 0;
				short[] enqueueBuf;
				// Slices the tone into PACKET_NUM-sample buffers and stops before a partial slice;
				// the sleep paces enqueueing at one buffer per 20 ms, so the caller blocks for
				// about the length of the tone.
				while (true){
                	enqueueBuf = new short[PACKET_NUM];
	                if (startingReadPoint + PACKET_NUM > buf.length){
    	                break;
					}
					System.arraycopy(buf, startingReadPoint, enqueueBuf, 0, enqueueBuf.length);
                	instance.dtmfSendQueue.queueEnqueue(enqueueBuf);
					startingReadPoint += PACKET_NUM;
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
                // Replacing the queue discards any tone buffers the send thread has not yet taken
                // before microphone input resumes.
                instance.dtmfSendQueue = new Queue<short[]>(MAX_QUEUE_LEN_DTMF_SEND);
                instance.sendingDtmf = false;

            // mode 1: RTP payload event
            } else if (dtmfMode == 1){
                payload[1] = 0;
                payload[2] = 0;
                payload[3] = 0;
                // A four-byte payload with the key in the first byte and zeros after it; the size
                // is also passed as the time argument.
                enqueueRtpPacket(payload, size, size, dtmfMode, true);
            }
            else{
                LogUtil.e(TAG_NAME, "dtffMode Error:" + dtmfMode);
            }
        }
    }

	/**
	 * createPackets is a sample count here; each sample sums two sines at the key's high and low
	 * frequencies from AudioCodecCtrler, each scaled by DTMF_VOLUME, so the peak stays within plus
	 * or minus 2000, well inside the short range.
	 */
	private short[] makeDtmfInband(byte dialKey, int createPackets){
        int highHz = AudioCodecCtrler.getDtmfHighHz(dialKey);
        int lowHz = AudioCodecCtrler.getDtmfLowHz(dialKey);
        // 2 * PI / 8000 Hz sample rate
        double r = 0.0007853981633974483;
        short[] buf = new short[createPackets];
        for (int i = 0; i < buf.length; ++i){
            buf[i] = (short)(DTMF_VOLUME * Math.sin(highHz * r * i) +
                    DTMF_VOLUME * Math.sin(lowHz * r * i));
        }
		return buf;
	}

    public double rtpTime(){
        if( instance != null && instance.running == true ){
			// Elapsed milliseconds since the last received packet, reported only while running.
			return System.currentTimeMillis() - instance.lastRecvTime;
		}
        else{
            return 0;
        }
    }
    public void setSoundVanish(boolean isVanish){
        // The null checks here and below cover calls made before prepare has created the devices.
        if( recorder != null ) {
            recorder.setSoundVanish(isVanish);
        }
    }
	
	public boolean isPauseAudio(){
		return pauseAudio;
	}

    public void pauseAudio(){
		// Pause and restart only act while running, so calls made before start or after stop
		// change nothing.
		if (running){
		    pauseAudio = true;
			player.pause();
			recorder.pause();
		}
	}

    public void restartAudio(){
		if (running){
			recorder.restart();
			player.restart();
			pauseAudio = false;
		}
	}
	
	public void setAudioPlayerVolume(int db){
        if (player != null) {
			player.setAudioVolume(db);
		}
	}

	public int setDtmfRingingTime(int mTime){
		// With 50 packets per second, mTime 500 gives 0.5 s times 50, or 25 packets; 10000 ms
		// would give 500 packets and is capped at 250.
		final int numPerSec = 8000 / PACKET_NUM;
		float sec = (float)mTime / 1000;
		int num = (int) (numPerSec * sec);
		if (num > DTMF_INBAND_SEND_MAX_NUM){
			num = DTMF_INBAND_SEND_MAX_NUM;
		}
		// Later in-band tones use this stored count, and the returned length is recomputed from
		// it, so truncation shows: 510 ms gives 25.5, stored as 25, and returns 25*1000*160/8000 =
		// 500.
		dtmfInbandSendNum = num;

		// resulting tone length in milliseconds
		return ((dtmfInbandSendNum * 1000 * PACKET_NUM)/ 8000);
	}
	
	/**
	 * Empties the player queue and the socket receive queue, dropping buffered audio so playback
	 * picks up from newly arriving packets; the socket queue is cleared only when a player exists.
	 */
	public void resetDelay(){
		if (player != null){
			LogUtil.i(TAG_NAME, "playerLen=" + player.getQueue().queueLength());
			player.getQueue().queueClear();
			if (socket != null){
				LogUtil.i(TAG_NAME, "socketLen=" + socket.getRecvQueue().queueLength());
				socket.getRecvQueue().queueClear();
			}
		}
	}
}
