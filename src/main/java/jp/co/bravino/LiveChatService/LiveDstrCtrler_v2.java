/*
 * Streams camera frames from a VideoRecorder2 to a TCP server, each frame sent as a text header
 * followed by the raw frame bytes. prepare() must run before sendStart(), because sendStart()
 * reports a start error if no recorder exists. sendStart() starts two threads that share the
 * volatile sending and pauseVideoSend flags. The connect thread opens the socket, sends the
 * username and then clears the pause. The send thread polls the recorder queue, measures the real
 * capture rate, applies the send mask and writes frames. sendStop() clears sending to end the loop
 * and stops the socket and recorder.
 */
package jp.co.bravino.LiveChatService;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;

import jp.co.bravino.MediaCtrler.VideoRecorder2;
import jp.co.bravino.SocketCtrler.SocketCallbackInterface;
import jp.co.bravino.SocketCtrler.TcpSocketCtrler;
import jp.co.bravino.Util.LogUtil;

public class LiveDstrCtrler_v2
{
    private static final String TAG_NAME = "LiveDstrCtrler_v2";

    /**
     * Queue length handed to TcpSocketCtrler; the socket's receive queue is what clearQueues()
     * empties.
     */
    private static final int MAX_QUEUE_LEN_VIDEO_SOCKET = 30;
    /**
     * Queue length of the recorder's frame queue, which the send thread drains.
     */
    private static final int MAX_QUEUE_LEN_VIDEO_RECORDER = 3;
    /**
     * Frame bytes are written in chunks of at most this size, so a 2500-byte frame goes out as
     * 1024, 1024 and 452 bytes.
     */
    private static final int MAX_LEN_VIDEO_SEND = 1024;
    /**
     * Passed to the TcpSocketCtrler constructor together with the queue length.
     */
    private static final int MAX_LEN_VIDEO = 110592;

    private static final String SEND_IMAGE_HEADER_START_CODE = "SS";
    private static final String SEND_IMAGE_HEADER_REGAX = ":";
    private static final String SEND_IMAGE_HEADER_END_CODE = "SE";

    /**
     * Poll delay used when the queue is empty or sending is paused, so the send thread does not
     * spin.
     */
    private static final int SLEEP_TIME_BEFORE_CONTINUE = 1;      //ミリ秒

    private String username;

    private VideoRecorder2 videoRecorder;

    private TcpSocketCtrler videoSocket;

    /**
     * Loop condition of the send thread; sendStop() or a failed connect clears it, and the loop
     * exits on its next check.
     */
    private volatile boolean sending;
    /**
     * Written by callers, by sendStart() and by the connect thread, and read by the send thread.
     * Frames dequeued while it is true are discarded, not kept for later.
     */
    private volatile boolean pauseVideoSend;

    /**
     * Start at 0, are set to 10 by sendStart(), and are replaced by the measured rate after about
     * ten seconds of frames.
     */
    private int captureNumPerSec = 0;
    private int sendNumPerSec = 0;

    /**
     * One entry per frame slot within a second; a frame is sent only when its slot is true. Its
     * length always equals captureNumPerSec.
     */
    private boolean[] isSendFlag;

    private SocketCallbackInterface videoSocketCallback = new SocketCallbackInterface()
    {
        @Override
        public void recvDataOutput(byte[] data)
        {
            // Only a non-null, zero-length array is reported as the socket stopping; null and
            // non-empty data are ignored here.
            if((data != null) && data.length == 0) {
                LiveChatCallback_v2.onStoppedVideoSendSocket();
            }
        }
    };

    //=============================================================
    // 送信一時停止
    //=============================================================
    public void pauseVideoSend()
    {
        // Logs only on the first call while already paused; repeated calls change nothing.
        if (pauseVideoSend == false) {
            LogUtil.i(TAG_NAME, "pauseVideoSend");
            pauseVideoSend = true;
        }
    }

    /**
     * Clears the pause unconditionally, even if no pause was requested.
     */
    public void restartVideoSend()
    {
        LogUtil.i(TAG_NAME, "pauseVideoSend");
        pauseVideoSend = false;
    }

    //=============================================================
    // カメラの位置変更
    //=============================================================
    public void changeCameraPosition(boolean useFrontCamera)
    {
        LogUtil.i(TAG_NAME, "changeCameraPosition");
        // This and the two camera methods below do nothing until prepare() has created the
        // recorder.
        if (videoRecorder != null) {
            videoRecorder.changeCameraPosition(useFrontCamera);
        }
    }

    //=============================================================
    // カメラの傾き変更
    //=============================================================
    public void changeCameraOrientation(int cameraOrientation)
    {
        LogUtil.i(TAG_NAME, "changeCameraOrientation");
        if (videoRecorder != null) {
            videoRecorder.changeCameraOrientation(cameraOrientation);
        }
    }

    //=============================================================
    // カメラの再設定
    //=============================================================
    public void forceToReopenCamera()
    {
        LogUtil.i(TAG_NAME, "forceToReopenCamera");
        if (videoRecorder != null) {
            videoRecorder.forceToReopenCamera();
        }
    }

    //=============================================================
    // 送受信用queueのクリア
    //=============================================================
    public void clearQueues()
    {
        // Each queue is cleared only if its owner exists, so this may be called before prepare()
        // or sendStart().
        if (videoSocket != null) {
            videoSocket.getRecvQueue().queueClear();
        }
        if (videoRecorder != null) {
            videoRecorder.getQueue().queueClear();
        }
    }

    //-------------------------------------------------------------
    // 上位より呼ばれるメソッド
    //-------------------------------------------------------------
    //=============================================================
    // 配信準備
    //=============================================================
    public void prepare(String username, int videoCodecType)
    {
        LogUtil.v(TAG_NAME, "prepare");
        LogUtil.v(TAG_NAME, "username:" + username);
        LogUtil.v(TAG_NAME, "videoCodecType:" + videoCodecType);

        // Kept for the connect thread, which sends it as the stream identifier.
        this.username = username;

        // Codes 0 to 5 map to MIN, LOW, MID, HIGH, MAX and WIFI; any other code falls back to LOW.
        VideoRecorder2.PICTURE_LEVEL videoPictureLevel = getVideoPictureLevel(videoCodecType);

        //videoRecorderオブジェクト
        videoRecorder = new VideoRecorder2(videoPictureLevel, MAX_QUEUE_LEN_VIDEO_RECORDER);

        this.sending = false;

        this.pauseVideoSend = false;
    }

    public void setVideoRecorderPictureLevel(int videoCodecType){
        // Has no effect before prepare(); afterwards it changes the level of the running recorder.
        if(videoRecorder != null){
            VideoRecorder2.PICTURE_LEVEL videoPictureLevel = getVideoPictureLevel(videoCodecType);
            videoRecorder.setPictureLevel(videoPictureLevel);
        }
    }

    public void sendStart(final String serverAdrs, final int videoPort)
    {
        LogUtil.v(TAG_NAME, "host:" + serverAdrs);
        LogUtil.v(TAG_NAME, "videoPort:" + videoPort);

        // A new socket is created on every call and replaces the field the send thread reads.
        videoSocket = new TcpSocketCtrler(serverAdrs, videoPort, MAX_QUEUE_LEN_VIDEO_SOCKET, MAX_LEN_VIDEO, videoSocketCallback);
        if (videoSocket == null) {
            LogUtil.e(TAG_NAME, "videoSocket is null");
            LiveChatCallback_v2.onDstrStartError();
            return;
        }

        // Checked after the socket is built, so a missing prepare() is reported through
        // onDstrStartError().
        if (videoRecorder == null) {
            LogUtil.e(TAG_NAME, "videoRecorder is null");
            LiveChatCallback_v2.onDstrStartError();
            return;
        }

        // Initial guess of 10 frames per second with all 10 sent; setIsSendFlag() then marks every
        // slot true.
        captureNumPerSec = 10;
        sendNumPerSec = 10;
        isSendFlag = new boolean[captureNumPerSec];
        setIsSendFlag(captureNumPerSec, sendNumPerSec);

        // If the recorder fails to start, neither thread is started.
        if (videoRecorder.start() == false) {
            LiveChatCallback_v2.onDstrStartError();
            return;
        }

        sending = true;
        // Frames are held back until the connect thread has sent the username and cleared this
        // flag at the end of its run.
        pauseVideoSend = true;

        // TCPソケット接続用スレッドの作成
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // 接続
                if (videoSocket.connect() == false) {
                    // On connect failure, clearing sending also ends the send thread started
                    // below.
                    LogUtil.i(TAG_NAME, "videoSocket not connect");
                    LiveChatCallback_v2.onDstrStartError();
                    sending = false;
                    return;
                }

                // Socket受信用スレッドの作成
                videoSocket.start();

                // 1秒待つ
                try {
                    // The username is sent one second after the receive thread starts.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // 配信IDを送信
                try {
                    // The identifier is the username followed by three colons, so a user named
                    // user1 sends "user1:::" as UTF-8.
                    String sendDistributionInfoStr = username + ":::";
                    videoSocket.send(sendDistributionInfoStr.getBytes("UTF8"));

                } catch (UnsupportedEncodingException e) {
                    LogUtil.i(TAG_NAME, "videoSocket UnsupportedEncodingException");
                    LiveChatCallback_v2.onDstrStartError();
                    sending = false;
                    return;
                } catch (NullPointerException e) {
                    LogUtil.i(TAG_NAME, "videoSocket NullPointerException");
                    LiveChatCallback_v2.onDstrStartError();
                    sending = false;
                    return;
                }
                // Only reached after a successful connect and identifier send; this also clears
                // any pause requested during that time.
                pauseVideoSend = false;
            }
        }).start();

        // ★★★★★　動画送信処理は未接続時も実行させる
        //---------------------------------------------------------------
        // ビデオ送信用スレッドの作成
        //---------------------------------------------------------------
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                byte[] queBuf;
                byte[] sendBuf;
                boolean calcCaptureNumFlag = true;
                int captureCount = 0;
                int pos;
                int remainSize;
                int sendSize;
                int idx = 0;
                long timeStartCount = 0;
                boolean timeStartCountOnce = false;
                boolean sendFlag = true;

                // Runs even before the socket is connected; frames are then consumed while paused
                // and dropped.
                while (sending) {
                    // ビデオデータの取得
                    queBuf = videoRecorder.getQueue().queueDequeue();
                    // Empty queue: wait 1 ms and poll again.
                    if (queBuf == null) {
                        try {
                            Thread.sleep(SLEEP_TIME_BEFORE_CONTINUE);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                        continue;
                    }

                    // １秒あたりのビデオ総数を計算（計算するのは10秒のみ）
                    if (calcCaptureNumFlag) {
                        // Counting happens before the pause check, so frames dropped while paused
                        // still count toward the measured rate.
                        captureCount++;
                        if (timeStartCountOnce == false) {
                            timeStartCount = System.currentTimeMillis();
                            timeStartCountOnce = true;
                        }

                        long calcCaptureNumInterval = System.currentTimeMillis() - timeStartCount;
                        if (calcCaptureNumInterval > 10 * 1000) {
                            // Frames are divided by whole elapsed seconds, so 115 frames over
                            // 11500 ms gives 115 / 11 = 10, and fewer frames than seconds (a stalled
                            // camera) give 1. The mask is rebuilt at that length.
                            captureNumPerSec = Math.max(1, (int) (captureCount / (calcCaptureNumInterval / 1000)));
                            sendNumPerSec = captureNumPerSec;
                            LogUtil.i(TAG_NAME, "captureNumPerSec:" + captureNumPerSec + ":" + sendNumPerSec);
                            isSendFlag = new boolean[captureNumPerSec];
                            setIsSendFlag(captureNumPerSec, sendNumPerSec);

                            calcCaptureNumFlag = false;
                        }
                    }

                    // 一時停止中は送信しない
                    if (pauseVideoSend) {
                        // Paused: the dequeued frame is discarded rather than requeued.
                        try {
                            Thread.sleep(SLEEP_TIME_BEFORE_CONTINUE);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                        continue;
                    }

                    // idx counts every frame that gets past the pause, sent or skipped, and cycles
                    // through the mask; with 10 slots the 11th frame reuses slot 0.
                    sendFlag = isSendFlag[idx % captureNumPerSec];
                    idx++;
                    if (sendFlag == false) continue;

                    // The header uses idx after the increment, so the first frame is numbered 1
                    // and skipped frames leave gaps in the numbering.
                    sendBuf = getStartCode(queBuf.length, idx);

                    // ビデオサイズの先頭を送信
                    try {
                        videoSocket.send(sendBuf);

                    } catch (NullPointerException nullPointerException) {
                        nullPointerException.printStackTrace();
                    }
                    // ビデオデータの送信
                    pos = 0;
                    // If a chunk send returns false the loop stops and the remainder of that frame
                    // is not written, but flush() still runs.
                    remainSize = queBuf.length;
                    try {
                        while (remainSize > 0) {
                            sendSize = Math.min(MAX_LEN_VIDEO_SEND, remainSize);
                            if (videoSocket.send(queBuf, pos, sendSize, false) == false) break;
                            pos += sendSize;
                            remainSize -= sendSize;
                        }
                        // One flush after all chunks of a frame.
                        videoSocket.flush();

                    } catch (NullPointerException nullPointerException) {
                        nullPointerException.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public void sendStop()
    {
        LogUtil.v(TAG_NAME, "sendStop------------->");

        // Cleared first so the send loop stops on its next check.
        sending = false;

        try {
            // If sendStart() was never called, videoSocket is null, the exception is printed and
            // videoRecorder.stop() is not reached.
            videoSocket.stopRunning();
            videoRecorder.stop();

        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();

        } finally {
            LogUtil.v(TAG_NAME, "<-------------sendStop");
        }
    }

    //-------------------------------------------------------------
    // プライべートメソッド
    //-------------------------------------------------------------

    private byte[] getStartCode(int queBufLen, int count)
    {
        // Unix time in whole seconds.
        long currentTime = new Date().getTime() / 1000;

        String queBufLenStr = String.format(Locale.JAPAN, "%1$06d", queBufLen);
        String countStr = String.format(Locale.JAPAN, "%1$06d", count);
        String currentTimeStr = String.format(Locale.JAPAN, "%1$10d", currentTime);
        // The header is "SS", a six-digit zero-padded length, ":", a six-digit zero-padded count,
        // ":", the seconds right-aligned in ten characters, then "SE". A 5000-byte frame numbered
        // 1 gives "SS005000:000001:" plus the time and "SE", 28 bytes while the values fit their
        // widths.
        String sendImageHeaderStr = SEND_IMAGE_HEADER_START_CODE + queBufLenStr + SEND_IMAGE_HEADER_REGAX + countStr
                + SEND_IMAGE_HEADER_REGAX + currentTimeStr + SEND_IMAGE_HEADER_END_CODE;

        byte[] headerBuf = null;
        try {
            headerBuf = sendImageHeaderStr.getBytes("UTF-8");

        } catch (UnsupportedEncodingException e) {
            // If the encoding is unavailable, null is returned.
            e.printStackTrace();
        }

        return headerBuf;
    }

    private VideoRecorder2.PICTURE_LEVEL getVideoPictureLevel(int videoCodecType)
    {
        VideoRecorder2.PICTURE_LEVEL videoPictureLevel = VideoRecorder2.PICTURE_LEVEL.LOW;

        if (videoCodecType == 0) {
            videoPictureLevel = VideoRecorder2.PICTURE_LEVEL.MIN;

        } else if (videoCodecType == 1) {
            videoPictureLevel = VideoRecorder2.PICTURE_LEVEL.LOW;

        } else if (videoCodecType == 2) {
            videoPictureLevel = VideoRecorder2.PICTURE_LEVEL.MID;

        } else if (videoCodecType == 3) {
            videoPictureLevel = VideoRecorder2.PICTURE_LEVEL.HIGH;

        } else if (videoCodecType == 4) {
            videoPictureLevel = VideoRecorder2.PICTURE_LEVEL.MAX;

        } else if (videoCodecType == 5) {
            videoPictureLevel = VideoRecorder2.PICTURE_LEVEL.WIFI;
        }

        return videoPictureLevel;
    }

    private void setIsSendFlag(int captureNumPerSec, int sendNumPerSec)
    {
        // Every slot starts as sendable; with equal capture and send rates, as this class always
        // passes, nothing is cleared below.
        for (int idx = 0; idx < captureNumPerSec; idx++) {
            isSendFlag[idx] = true;
        }

        // Negative rates leave the mask fully true.
        if (captureNumPerSec < 0 || sendNumPerSec < 0) return;

        // Frames to drop per second are spread evenly at a spacing of capture divided by drop
        // count; when send is not below capture, the spacing stays 0 and the loop does not run.
        int diffFrameNum = captureNumPerSec - sendNumPerSec;
        double delIntervalNo = 0.0;
        if (diffFrameNum > 0) {
            delIntervalNo = (double) captureNumPerSec / diffFrameNum;
        }

        for (int idx = 0; idx < diffFrameNum; idx++) {
            // Example: capture 10 and send 6 give 4 drops at a spacing of 2.5, so slots 0, 3, 5
            // and 8 are cleared and 6 of 10 are sent. The largest index is below captureNumPerSec
            // whenever 0 < send ≤ capture.
            int getIsSendFlagIdx = (int) Math.ceil(idx * delIntervalNo);
            isSendFlag[getIsSendFlagIdx] = false;
        }
    }
}
