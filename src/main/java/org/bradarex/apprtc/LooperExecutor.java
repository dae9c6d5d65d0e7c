/*
 * Runs submitted tasks one at a time, in submission order, on a dedicated Looper thread. Tasks are
 * accepted only after requestStart has returned. Before that, and once the looper has quit,
 * execute only logs that the task was dropped.
 */
package org.bradarex.apprtc;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import jp.co.bravino.Util.LogUtil;

/**
 * Looperを持つ専用スレッドでRunnableを順に実行する。
 */
public class LooperExecutor extends Thread implements Executor {
    private static final String TAG = LooperExecutor.class.getSimpleName();

    /**
     * Counted down once the Handler exists, so requestStart never returns before execute can post
     * to it.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    private Handler handler;

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler();
        started.countDown();
        Looper.loop();
    }

    /**
     * スレッドを開始し、Handlerが使えるまで待つ。
     */
    public synchronized void requestStart() {
        if (handler != null) {
            return;
        }
        start();
        try {
            // If interrupted here, handler may still be null, and later tasks are then dropped
            // with a warning.
            started.await();
        } catch (InterruptedException e) {
            LogUtil.e(TAG, "requestStart interrupted");
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 投入済みのRunnableを実行し終えてからスレッドを止める。
     */
    public synchronized void requestStop() {
        if (handler != null) {
            // Quitting from inside a posted task lets every task already in the queue run first.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Looper.myLooper().quit();
                }
            });
        }
    }

    @Override
    public synchronized void execute(Runnable command) {
        if (handler == null || !handler.post(command)) {
            LogUtil.w(TAG, "executor is not running, task dropped");
        }
    }
}
