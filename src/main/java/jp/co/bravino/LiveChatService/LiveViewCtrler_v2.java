/*
 * Receives a live video stream over TCP and turns it into whole pictures for a VideoPlayer.
 * prepare must run first to create the player. recvStart then opens the socket on a new thread and
 * sends a username::to: request, and the socket callback feeds each received chunk to
 * enqueueImageData. On the wire, each picture follows a 16-byte header: START:, six size digits,
 * then \r\n\r\n. The parser finds that header end, completes and queues the previous picture, and
 * starts collecting the next. chkRecvStatus counts completed pictures and asks for lower view
 * quality when the rate falls.
 */
package jp.co.bravino.LiveChatService;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import jp.co.bravino.MediaCtrler.VideoPlayer;
import jp.co.bravino.SocketCtrler.SocketCallbackInterface;
import jp.co.bravino.SocketCtrler.TcpSocketCtrler;
import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.Util.Util;

public class LiveViewCtrler_v2 {
    private static final String TAG_NAME = "LiveViewCtrler_v2";

    private TcpSocketCtrler videoSocket;
    private VideoPlayer videoPlayer;
    private String username;
    private String to;
    private boolean isRecvedVideoData;

    private static final int MAX_QUEUE_LEN_VIDEO_SOCKET = 30;
    private static final int MAX_QUEUE_LEN_VIDEO_PLAYER = 10;
    /**
     * Capacity of recvImageBuffer. Bytes of a picture beyond this size make put throw
     * BufferOverflowException, which the parser catches, so those bytes are dropped and recvLength
     * is not advanced.
     */
    private static final int MAX_LEN_VIDEO = 110592;
    private static final int MAX_LEN_VIDEO_RECV = 1448;

    /**
     * In seconds. A rate is computed only after a window at least this long, and a quality change
     * is requested only when the rate is under the threshold and the minimum interval has passed
     * since the last request.
     */
    private static final int MEASUREMENT_PERIOD_FOR_VIEW_NUM_PER_SEC = 3;
    private static final int THRESHOLD_NUM_PER_SEC_FOR_CHG_VIEW_QUALITY = 5;
    private static final int MIN_INTERVAL_CHG_VIEW_QUALLITY = 10;

    private static final String RECV_IMAGE_HEADER_START_CODE = "START:";
    private static final int RECV_IMAGE_HEADER_START_CODE_LEN = 6;
    private static final String RECV_IMAGE_HEADER_END_CODE = "\r\n\r\n";
    private static final int RECV_IMAGE_HEADER_END_CODE_LEN = 4;
    /**
     * Number of size digits between START: and the end code. With the 6-byte start code and 4-byte
     * end code, a header is 16 bytes.
     */
    private static final int RECV_IMAGE_HEADER_DATASIZE_LEN = 6;

    private String recvImageHeaderStartCodeHex;
    private char[] recvImageHeaderStartCodeHexChar;
    private byte[] recvImageHeaderStartCodeByte;

    private String recvImageHeaderEndCodeHex;
    private char[] recvImageHeaderEndCodeHexChar;
    /**
     * Filled in by recvStart and compared byte by byte in searchTailStPos, so parsing can only
     * begin after recvStart has set it.
     */
    private byte[] recvImageHeaderEndCodeByte;

    private ByteBuffer recvImageBuffer = ByteBuffer.allocate(MAX_LEN_VIDEO);
    /**
     * recvLength counts bytes of the current picture already in recvImageBuffer. totalLength is
     * the size its header declared, and is 0 before any header or after an unparsable one.
     */
    private int recvLength = 0;
    private int totalLength = 0;
    // Bytes after a picture's end that no header end followed yet: put before the next chunk.
    private byte[] recvHeaderPart = new byte[0];

    /**
     * Checks each queue for null separately, so it can run before prepare or recvStart.
     */
    public void clearQueues() {
        if(videoSocket != null) {
            videoSocket.getRecvQueue().queueClear();
        }
        if(videoPlayer != null){
            videoPlayer.getQueue().queueClear();
        }
    }

    /**
     * Must come before recvStart, which reports onListenStartError when the player is missing. It
     * also rearms the one-time onRecvVideoData notice. videoCodecType is only logged.
     */
    public void prepare(String username, String to, int videoCodecType){
        LogUtil.v(TAG_NAME, "prepare");
        LogUtil.v(TAG_NAME, "username:" + username);
        LogUtil.v(TAG_NAME, "to:" + to);
        LogUtil.v(TAG_NAME, "videoCodecType:" + videoCodecType);
        this.username = username;
        this.to = to;
        videoPlayer = new VideoPlayer(MAX_QUEUE_LEN_VIDEO_PLAYER);
        isRecvedVideoData = false;
    }

    /**
     * Builds the socket, precomputes the end-code bytes the parser needs and starts the player.
     * Connecting is moved to a separate thread so the caller is not blocked by it.
     */
    public void recvStart(String host, int videoPort){
        LogUtil.v(TAG_NAME, "host:" + host);
        LogUtil.v(TAG_NAME, "videoPort:" + videoPort);

        videoSocket = new TcpSocketCtrler(host, videoPort, MAX_QUEUE_LEN_VIDEO_SOCKET, MAX_LEN_VIDEO_RECV, videoSocketCallback);

        if(videoSocket == null){
            LogUtil.e(TAG_NAME, "videoSocket is null");
            LiveChatCallback_v2.onListenStartError();
        }else if(videoPlayer == null){
            LogUtil.e(TAG_NAME, "videoPlayer is null");
            LiveChatCallback_v2.onListenStartError();
        }else{

            recvImageHeaderStartCodeHex = Util.bytesToHexString(RECV_IMAGE_HEADER_START_CODE.getBytes());
            recvImageHeaderEndCodeHex = Util.bytesToHexString(RECV_IMAGE_HEADER_END_CODE.getBytes());

            recvImageHeaderStartCodeHexChar = new char[recvImageHeaderStartCodeHex.length()];
            for(int i = 0; i < recvImageHeaderStartCodeHexChar.length; ++i){
                recvImageHeaderStartCodeHexChar[i] = recvImageHeaderStartCodeHex.charAt(i);
                LogUtil.i(TAG_NAME, "recvImageHeaderStartCodeHexChar[" + i + "]:" + recvImageHeaderStartCodeHexChar[i]);
            }
            recvImageHeaderStartCodeByte = Util.hex2bin(recvImageHeaderStartCodeHex);
            for(int i = 0; i < recvImageHeaderStartCodeByte.length; ++i){
                LogUtil.i(TAG_NAME, "recvImageHeaderStartCodeByte[" + i + "]:" + recvImageHeaderStartCodeByte[i]);
            }

            recvImageHeaderEndCodeHexChar = new char[recvImageHeaderEndCodeHex.length()];
            for(int i = 0; i < recvImageHeaderEndCodeHexChar.length; ++i){
                recvImageHeaderEndCodeHexChar[i] = recvImageHeaderEndCodeHex.charAt(i);
                LogUtil.i(TAG_NAME, "recvImageHeaderEndCodeHexChar[" + i + "]:" + recvImageHeaderEndCodeHexChar[i]);
            }
            recvImageHeaderEndCodeByte = Util.hex2bin(recvImageHeaderEndCodeHex);
            for(int i = 0; i < recvImageHeaderEndCodeByte.length; ++i){
                LogUtil.i(TAG_NAME, "recvImageHeaderEndCodeByte[" + i + "]:" + recvImageHeaderEndCodeByte[i]);
            }

            videoPlayer.start();

            // Connects, starts the socket, waits one second, then sends the username::to: request.
            // Any connect, encoding or null failure is reported through onListenStartError.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(videoSocket.connect() == false){
                        LogUtil.i(TAG_NAME, "videoSocket not connect");
                        LiveChatCallback_v2.onListenStartError();
                    }else{
                        videoSocket.start();
                        try{
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        try {
                            String str = username + "::" + to + ":";
                            videoSocket.send(str.getBytes("UTF8"));
                        } catch (UnsupportedEncodingException e) {
                            LogUtil.i(TAG_NAME, "videoSocket UnsupportedEncodingException");
                            LiveChatCallback_v2.onListenStartError();
                        }catch(NullPointerException e){
                            LogUtil.i(TAG_NAME, "videoSocket NullPointerException");
                            LiveChatCallback_v2.onListenStartError();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Stops the socket before the player. If recvStart never ran, videoSocket is null, and the
     * NullPointerException also skips videoPlayer.stop.
     */
    public void recvStop() {
        LogUtil.v(TAG_NAME, "recvStop------------->");
        try{
            videoSocket.stopRunning();
            videoPlayer.stop();
        }catch(NullPointerException e){
            e.printStackTrace();
        }finally{
            LogUtil.v(TAG_NAME, "<-------------recvStop");
        }
    }

    /**
     * A null chunk is ignored and an empty one means the socket stopped. The first non-empty chunk
     * after prepare triggers onRecvVideoData once before parsing.
     */
    private SocketCallbackInterface videoSocketCallback = new SocketCallbackInterface() {
        public void recvDataOutput(byte[] recvData) {
            if(recvData != null){
                if(recvData.length == 0){
                    LiveChatCallback_v2.onStoppedVideoRecvSocket();
                } else {
                    if(isRecvedVideoData == false){
                        LiveChatCallback_v2.onRecvVideoData();
                        isRecvedVideoData = true;
                    }
                    enqueueImageData(recvData, recvData.length);
                }
            }
        }
    };

    /**
     * Returns the index of the first \r\n\r\n in recvData, or -1 if there is none or the array is
     * empty. A match that would run past the array end is not reported, so an end code split
     * across chunks is found only after recvHeaderPart rejoins it.
     */
    private int searchTailStPos(byte[] recvData) {
        int recvDataLen = recvData.length;
        if (recvDataLen <= 0) {
            return -1;
        }
        for (int i = 0; i < recvDataLen; ++i) {
            if (recvData[i] == recvImageHeaderEndCodeByte[0]) {
                for (int j = 1; j < RECV_IMAGE_HEADER_END_CODE_LEN; ++j) {
                    if ((i + j) < recvDataLen) {
                        if (recvData[i + j] == recvImageHeaderEndCodeByte[j]) {
                            if (j == RECV_IMAGE_HEADER_END_CODE_LEN - 1) {
                                return i;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Prepends the saved recvHeaderPart to the new chunk. Then it either keeps filling the current
     * picture when no end code is found, or splits at the header, closes out the current picture
     * and starts the next one.
     */
    private void enqueueImageData(byte[] recvData, int recvLen) {
        byte[] tmpRecvData = Arrays.copyOf(recvHeaderPart, recvHeaderPart.length + recvLen);
        System.arraycopy(recvData, 0, tmpRecvData, recvHeaderPart.length, recvLen);
        recvLen = tmpRecvData.length;
        recvHeaderPart = new byte[0];
        int tailStPos = searchTailStPos(tmpRecvData);
        // With no header in this data, bytes go to the current picture. The chunk is skipped when
        // more bytes are stored than were declared.
        if (tailStPos < 0) {
            if (totalLength >= recvLength && recvLen > 0) {
                // The chunk overruns the declared size, so only the missing bytes are stored and
                // up to 16 bytes after them are kept. Example: totalLength 100, recvLength 50 and
                // a 60-byte chunk give copySize 50, and the last 10 bytes are saved. Before any
                // header totalLength is 0, so copySize is 0 and only the chunk's first 16 bytes
                // survive.
                if (totalLength < recvLength + recvLen) {
                    int copySize = totalLength - recvLength;
                    try {
                        recvImageBuffer.put(Arrays.copyOfRange(tmpRecvData, 0, copySize));
                        recvLength += copySize;
                        // Each pass overwrites recvHeaderPart, so it ends holding the bytes from
                        // copySize up to copySize+16 or the chunk end.
                        for (int i = copySize; i < tmpRecvData.length && i < copySize + RECV_IMAGE_HEADER_START_CODE_LEN + RECV_IMAGE_HEADER_END_CODE_LEN + RECV_IMAGE_HEADER_DATASIZE_LEN; ++i) {
                            recvHeaderPart = Arrays.copyOfRange(tmpRecvData, copySize, i + 1);
                        }
                    } catch (java.nio.BufferOverflowException e) {
                    }
                } else {
                    try {
                        recvImageBuffer.put(Arrays.copyOfRange(tmpRecvData, 0, recvLen));
                        recvLength += recvLen;
                    } catch (java.nio.BufferOverflowException e) {
                    }
                }
            }
        } else {
            // Header offsets are counted back from the end code. For START:000100\r\n\r\n at
            // offset 0, tailStPos 12 gives headEndPos 6, headStPos 0 and tailEndPos 16.
            int headEndPos = tailStPos - RECV_IMAGE_HEADER_DATASIZE_LEN;
            int headStPos = headEndPos - RECV_IMAGE_HEADER_START_CODE_LEN;
            int tailEndPos = tailStPos + RECV_IMAGE_HEADER_END_CODE_LEN;
            SplitRecvData splitRecvData = splitRecvData(tmpRecvData, tmpRecvData.length, headStPos, headEndPos, tailStPos, tailEndPos);
            if (splitRecvData != null) {
                String recvDataStr = splitRecvData.getStartStr();
                byte[] formerByte = splitRecvData.getFormerByte();
                byte[] latterByte = splitRecvData.getLatterByte();

                // Bytes before the header belong to the previous picture and are stored only if
                // they complete it exactly. Otherwise they are dropped and that picture is
                // reported as not enqueued.
                if (formerByte != null && formerByte.length != 0) {
                    int formerLength = formerByte.length;
                    if (recvLength + formerLength == totalLength) {
                        try {
                            recvImageBuffer.put(Arrays.copyOfRange(formerByte, 0, formerLength));
                            recvLength += formerLength;
                        } catch (java.nio.BufferOverflowException e) {
                        }
                    }
                }

                // totalLength 0 means no picture was in progress, so nothing is queued or counted.
                // A complete picture is copied out of the shared buffer before the buffer is
                // cleared for the next one.
                if (totalLength > 0) {
                    if (recvLength == totalLength) {
                        chkRecvStatus(true);

                        byte[] imageData = Arrays.copyOf(recvImageBuffer.array(), totalLength);
                        videoPlayer.getQueue().queueEnqueue(imageData);
                    }else{
                        chkRecvStatus(false);
                    }
                }

                recvImageBuffer.clear();
                recvLength = 0;
                totalLength = 0;

                recvImageBuffer.clear();
                try {
                    // A null or non-numeric size string throws NumberFormatException here, leaving
                    // totalLength 0. For example, "000100" parses to 100.
                    totalLength = Integer.valueOf(recvDataStr);
                } catch (NumberFormatException e) {
                    totalLength = 0;
                }

                // Bytes after the header start the new picture, up to totalLength. Any rest, which
                // may hold the next header, is saved for the next call, and with totalLength 0 all
                // of them are saved.
                if (latterByte != null && latterByte.length != 0) {
                    int latterLength = Math.min(latterByte.length, totalLength);
                    recvHeaderPart = Arrays.copyOfRange(latterByte, latterLength, latterByte.length);
                    if (latterLength > 0) {
                        try {
                            recvImageBuffer.put(Arrays.copyOfRange(latterByte, 0, latterLength));
                            recvLength = latterLength;
                        } catch (java.nio.BufferOverflowException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Cuts buffer into three parts: the bytes before headStPos, the size digits between headEndPos
     * and tailStPos, and the bytes from tailEndPos on. latterByte stays null when nothing follows
     * the end code.
     */
    private SplitRecvData splitRecvData(byte[] buffer, int bufSize, int headStPos, int headEndPos, int tailStPos, int tailEndPos){
        SplitRecvData splitRecvData = new SplitRecvData();

        // A header whose start would lie before the buffer is clamped to 0. This gives an empty
        // former part and, if headEndPos is clamped too, fewer than six size digits.
        if(headStPos < 0){
            headStPos = 0;
        }
        if(headEndPos < 0){
            headEndPos = 0;
        }
        if(headStPos < 0 || headEndPos < 0 || tailStPos < 0 || tailEndPos < 0){
            return splitRecvData;
        } else {
            byte[] formerByte = new byte[headStPos];
            byte[] tmpByte = new byte[tailStPos - headEndPos];
            byte[] latterByte = null;
            if(tailEndPos < bufSize){
                latterByte = new byte[bufSize - tailEndPos];
            }

            for(int i = 0; i < bufSize; ++i){
                if(i < headStPos){
                    formerByte[i] = buffer[i];
                }else if(i < headEndPos){
                }else if(i < tailStPos){
                    tmpByte[i - headEndPos] = buffer[i];
                }else if(i < tailEndPos){
                }else if(latterByte != null){
                    latterByte[i - tailEndPos] = buffer[i];
                }
            }

            String startStr=null;
            try {
                startStr=new String(tmpByte,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            splitRecvData.setStartStr(startStr);
            splitRecvData.setFormerByte(formerByte);
            splitRecvData.setLatterByte(latterByte);
        }

        return splitRecvData;
    }

    /**
     * Holds the three parts splitRecvData returns. A field stays null when that part is absent.
     */
    private class SplitRecvData{
        private String startStr;
        private byte[] formerByte;
        private byte[] latterByte;

        public String getStartStr() {
            return startStr;
        }

        public void setStartStr(String startStr) {
            this.startStr = startStr;
        }

        public byte[] getFormerByte() {
            return formerByte;
        }

        public void setFormerByte(byte[] formerByte) {
            this.formerByte = formerByte;
        }

        public byte[] getLatterByte() {
            return latterByte;
        }

        public void setLatterByte(byte[] latterByte) {
            this.latterByte = latterByte;
        }
    }

    /**
     * State for chkRecvStatus: the start of the current measuring window, the pictures completed
     * in it, and the time of the last quality-change request. timeLastChgQuality starts at 0, so
     * the first request is not held back.
     */
    private boolean isMeasureOnce = false;
    private double timeStartMeasure = 0.0;
    private int imgNum = 0;
    private double timeLastChgQuality = 0.0;

    /**
     * Runs once for every header that ends a picture in progress, with false when that picture was
     * incomplete. After at least 3 seconds it computes a truncated rate: for example, 12 pictures
     * in 3.2 s gives 3. That is below 5, so onChgViewQuality(false) fires unless one fired under
     * 10 s ago, and the window restarts either way.
     */
    private void chkRecvStatus(boolean isEnqueued) {
        if (isMeasureOnce == false) {
            timeStartMeasure = System.currentTimeMillis();
            isMeasureOnce = true;
        }
        if (isEnqueued == true) {
            ++imgNum;
        }
        double timeInterval = (System.currentTimeMillis() - timeStartMeasure) / 1000.0;
        if (timeInterval < MEASUREMENT_PERIOD_FOR_VIEW_NUM_PER_SEC) {
        } else {
            int imgNumPerSec = (int) (imgNum / timeInterval);
            LogUtil.v(TAG_NAME, "imgNumPerSec:" + imgNumPerSec);
            timeStartMeasure = System.currentTimeMillis();
            imgNum = 0;
            double timeIntervalLastChgQuality = (System.currentTimeMillis() - timeLastChgQuality) / 1000.0;
            if (timeIntervalLastChgQuality < MIN_INTERVAL_CHG_VIEW_QUALLITY) {
                LogUtil.v(TAG_NAME, "test#intervalLastChg:" + timeIntervalLastChgQuality);
            } else {
                if (imgNumPerSec < THRESHOLD_NUM_PER_SEC_FOR_CHG_VIEW_QUALITY) {
                    LiveChatCallback_v2.onChgViewQuality(false);
                    timeLastChgQuality = System.currentTimeMillis();
                } else {
                }
            }
        }
    }
}
