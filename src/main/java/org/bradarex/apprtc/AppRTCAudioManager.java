/*
 * Keeps the phone's audio in call mode between init() and close(). init() records mode,
 * speakerphone and mute, takes transient focus on the voice-call stream, switches to communication
 * mode and sets the route. close() puts the recorded values back. A flag guards both calls, so
 * repeats do nothing, and close() before init() leaves the device as it was.
 */
package org.bradarex.apprtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import jp.co.bravino.Util.LogUtil;

/**
 * 通話中の音声経路を管理する。
 * init()で音声フォーカスを取り、通話モードにしてスピーカーを切り替える。close()で元に戻す。
 * 有線ヘッドセットが挿されている間はスピーカーを使わない。
 */
public class AppRTCAudioManager {
    private static final String TAG = AppRTCAudioManager.class.getSimpleName();

    private final Context context;
    private final AudioManager audioManager;
    private final Runnable onStateChangeListener;

    private boolean initialized = false;
    private boolean useSpeaker;
    private boolean wiredHeadset;

    // init()前の状態 (close()で戻す)
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn = false;
    private boolean savedIsMicrophoneMute = false;

    private BroadcastReceiver wiredHeadsetReceiver;

    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Focus changes are only logged; losing focus changes neither the route nor
                    // the mode.
                    LogUtil.d(TAG, "onAudioFocusChange: " + focusChange);
                }
            };

    public static AppRTCAudioManager create(Context context, boolean useSpeaker, Runnable deviceStateChangeListener) {
        return new AppRTCAudioManager(context, useSpeaker, deviceStateChangeListener);
    }

    private AppRTCAudioManager(Context context, boolean useSpeaker, Runnable deviceStateChangeListener) {
        this.context = context;
        this.useSpeaker = useSpeaker;
        this.onStateChangeListener = deviceStateChangeListener;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void init() {
        LogUtil.d(TAG, "init");
        if (initialized) {
            return;
        }
        // The values are saved before anything changes, so that close() can put back exactly what
        // was in place before init().
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();

        audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);

        wiredHeadset = audioManager.isWiredHeadsetOn();
        updateAudioRoute();

        // ヘッドセットの抜き差しで経路を切り替える
        wiredHeadsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The state extra is 1 while a headset is plugged in and 0 after it is removed; a
                // missing extra counts as unplugged.
                wiredHeadset = intent.getIntExtra("state", 0) == 1;
                LogUtil.d(TAG, "wired headset: " + wiredHeadset);
                updateAudioRoute();
                if (onStateChangeListener != null) {
                    onStateChangeListener.run();
                }
            }
        };
        // ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver runs once right after
        // registering, and the listener fires once during init().
        context.registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        initialized = true;
    }

    public void close() {
        LogUtil.d(TAG, "close");
        if (!initialized) {
            return;
        }
        // Unregisters before restoring, so a late plug event cannot set the speaker again after
        // the saved value is back.
        context.unregisterReceiver(wiredHeadsetReceiver);
        wiredHeadsetReceiver = null;

        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(audioFocusChangeListener);
        initialized = false;
    }

    /**
     * 利用者のスピーカー選択。ヘッドセット使用中は、抜かれたときに反映する。
     */
    public void setSpeakerphoneOn(boolean on) {
        LogUtil.d(TAG, "setSpeakerphoneOn: " + on);
        useSpeaker = on;
        // Before init() or after close(), the choice is only stored, and the next init() applies
        // it.
        if (initialized) {
            updateAudioRoute();
        }
    }

    private void updateAudioRoute() {
        // The headset always wins. With useSpeaker true and a headset in, the speaker stays off
        // until the headset is unplugged and the receiver calls this again.
        audioManager.setSpeakerphoneOn(useSpeaker && !wiredHeadset);
    }
}
