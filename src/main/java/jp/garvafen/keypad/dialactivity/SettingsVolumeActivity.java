/*
 * Shows a seek bar for the app's audio volume, ranged 0 to 10, with minus and plus buttons that
 * step it by one. onCreate finds the bar, wires the listeners and sets the range, and onResume
 * then gets the shared SettingsInfoManager and loads the stored volume into the bar. Every
 * progress change is written straight back through siManager.setAudioVolume, whether it comes from
 * a drag, a button or that load. So the manager must exist before any progress change reaches the
 * listener. While the screen is open it takes itself off the SipService callbacks.
 */
package jp.garvafen.keypad.dialactivity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.SettingsInfoManager;
import jp.garvafen.keypad.originalview.OriginalBtn;

public class SettingsVolumeActivity extends SipCommonActivity {
    private static final String TAG_NAME = "SettingsVolumeActivity";
    private boolean isSpeaker = false;
    private SeekBar seekbarVolumeSetting;
    /**
     * Null until the first onResume; the seek bar listener dereferences it, so the bar's progress
     * must not change before setSettingsView has run.
     */
    private SettingsInfoManager siManager = null;
    private UserSettingsInfo settingsInfo;

    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.i(TAG_NAME, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_volume_settings);
        this.settingsInfo = UserSettingsInfo.getUserDefaults(this);
        this.seekbarVolumeSetting = (SeekBar) findViewById(R.id.seekbarVolumeSetting);
        setOnClickListenerBack();
        setOnListenerSeekbar();
        setOnClickListenerVolumeDown();
        setOnClickListenerVolumeUp();
        // Runs after the bar is found and the listeners are set, because it sets the bar's
        // maximum; it also undoes the SIP delegate that the base class installs.
        initializeView();
        unsetSensorProximity();
    }

    @Override
    protected void onResume() {
        LogUtil.i(TAG_NAME, "onResume");
        // Loads the stored volume into the bar on every return to the screen, and is where
        // siManager is first obtained.
        setSettingsView();
        super.onResume();
    }

    protected void onPause() {
        LogUtil.i(TAG_NAME, "onPause");
        super.onPause();
    }

    protected void onDestroy() {
        LogUtil.i(TAG_NAME, "onDestroy");
        finalizeView();
        super.onDestroy();
    }

    private void setOnClickListenerBack() {
        OriginalBtn btnBack = (OriginalBtn) findViewById(R.id.btnBack);
        btnBack.setEnabled(true);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SettingsVolumeActivity.this.finish();
            }
        });
    }

    private void setOnListenerSeekbar() {
        SeekBar seekbar = (SeekBar) findViewById(R.id.seekbarVolumeSetting);
        seekbar.setEnabled(true);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Saves the final position when the finger lifts; onProgressChanged has normally saved
            // the same value already.
            public void onStopTrackingTouch(SeekBar seekBar) {
                int volume = seekBar.getProgress();
                SettingsVolumeActivity.this.siManager.setAudioVolume(volume);
                LogUtil.i(SettingsVolumeActivity.TAG_NAME, "volume = " + String.valueOf(volume));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // fromUser is ignored, so setProgress calls from the step buttons and from
            // setSettingsView are saved as well as drags.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int volume = seekBar.getProgress();
                SettingsVolumeActivity.this.siManager.setAudioVolume(volume);
                LogUtil.i(SettingsVolumeActivity.TAG_NAME, "volume = " + String.valueOf(volume));
            }
        });
    }

    private void setOnClickListenerVolumeDown() {
        ImageView iv = (ImageView) findViewById(R.id.btnVolumeDonw);
        iv.setEnabled(true);
        iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SeekBar seekbar = (SeekBar) SettingsVolumeActivity.this.findViewById(R.id.seekbarVolumeSetting);
                int volume = seekbar.getProgress();
                // Stops at 0: at progress 0 a press does nothing, while at 4 it sets 3 and the
                // change listener saves 3.
                if (volume > 0) {
                    volume--;
                    seekbar.setProgress(volume);
                }
            }
        });
    }

    private void setOnClickListenerVolumeUp() {
        ImageView iv = (ImageView) findViewById(R.id.btnVolumeUp);
        iv.setEnabled(true);
        iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SeekBar seekbar = (SeekBar) SettingsVolumeActivity.this.findViewById(R.id.seekbarVolumeSetting);
                int volume = seekbar.getProgress();
                // Stops at the bar's maximum, which initializeView sets to 10: at 10 a press is
                // ignored, while at 9 it sets 10.
                if (volume < seekbar.getMax()) {
                    volume++;
                    seekbar.setProgress(volume);
                }
            }
        });
    }

    protected void initializeView() {
        super.initializeView();
        // Clears the delegate that super.initializeView has just set, so this screen gets no SIP
        // callbacks, and then stops the monitor. The order matters: calling super afterwards would
        // register this activity again.
        SipService.setDelegate(null);
        SipService.stopMonitor();
        // Ten steps, from 0 to 10. SeekBar clamps a larger stored volume to 10 when
        // setSettingsView loads it.
        this.seekbarVolumeSetting.setMax(10);
    }

    protected void finalizeView() {
        super.finalizeView();
    }

    protected final void setSettingsView() {
        // Fetches the shared manager once per activity instance and reuses it on later resumes.
        if (this.siManager == null) {
            this.siManager = SettingsInfoManager.sharedManager(this);
        }
        this.siManager.setAudioVolumeLastValue();
        this.seekbarVolumeSetting.setProgress(this.siManager.getAudioVolume());
    }
}
