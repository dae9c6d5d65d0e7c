/*
 * A settings screen that shows the stored SIP username, and lets the user toggle phone-number
 * notification and set the audio volume, with both values written through SettingsInfoManager as
 * they change. onCreate wires the listeners first, then setSettingsView loads siManager and
 * restores the saved values, and then initializeView stops the SIP monitor and caps the volume bar
 * at 10. The listeners read siManager only when an event fires, so it must be assigned before the
 * first change reaches them. Two more buttons open SettingsIdPassActivity and a privacy policy
 * page in the browser.
 */
package jp.garvafen.keypad.dialactivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.garvafen.keypad.CommonUtils;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.SettingsInfoManager;
import jp.garvafen.keypad.originalview.OriginalBtn;

public class SettingsActivity extends SipCommonActivity {
	private static final String TAG_NAME = "SettingsActivity";
	/**
	 * Stays null until setSettingsView runs; every listener below dereferences it on each event.
	 */
	private SettingsInfoManager siManager = null;

	private UserSettingsInfo settingsInfo;
	private CheckBox checkboxNotifyNumber;
	private SeekBar seekbarVolumeSetting;

	// **********************
	// Main Activity methods:
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.i(TAG_NAME, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sip_settings);

		// show SIP username
		settingsInfo = UserSettingsInfo.getUserDefaults(this);
		TextView textSipUsername = (TextView) findViewById(R.id.textSipUsername);
		// The username comes from UserSettingsInfo, not from SettingsInfoManager, and is shown
		// after a literal "SIP:" prefix.
		textSipUsername.setText("SIP:" + settingsInfo.getUsername());

		checkboxNotifyNumber = (CheckBox)findViewById(R.id.checkboxNotifyNumber);
		seekbarVolumeSetting = (SeekBar)findViewById(R.id.seekbarVolumeSetting);

		setOnClickListenerBack();
		setOnClickListenerNotifyNumber();
		setOnListenerSeekbar();
		setOnClickListenerVolumeDown();
		setOnClickListenerVolumeUp();
		setOnClickListenerIdPass();
		setOnClickListenerPrivacyPolicy();

		// This must run after setOnListenerSeekbar: its setProgress call fires onProgressChanged,
		// which saves the restored volume again through siManager, assigned one line earlier.
		setSettingsView();

		// This runs after setSettingsView, so the cap of 10 on the volume bar is set after the
		// stored progress has been restored.
		initializeView();
		unsetSensorProximity();
	}
	@Override
	protected void onResume() {
		LogUtil.i(TAG_NAME, "onResume");
		super.onResume();
	}
	@Override
	protected void onPause() {
		LogUtil.i(TAG_NAME, "onPause");
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		LogUtil.i(TAG_NAME, "onDestroy");
		finalizeView();
		super.onDestroy();
	}

	// Button event handlings
	private void setOnClickListenerBack() {
		OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnBack);
		btn.setEnabled(true);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsActivity.this.finish();
			}
		});
	}
	private void setOnClickListenerNotifyNumber() {
		checkboxNotifyNumber.setEnabled(true);
		checkboxNotifyNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean notified = checkboxNotifyNumber.isChecked();
				// The stored flag follows the box's state after the click, so each tap saves the
				// new value at once.
				siManager.setIsNotifyPhoneNumber(notified);
			}
		});
	}
	private void setOnListenerSeekbar() {
		SeekBar seekbar = (SeekBar) findViewById(R.id.seekbarVolumeSetting);
		seekbar.setEnabled(true);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int volume = seekBar.getProgress();
				siManager.setAudioVolume(volume);
				LogUtil.i(TAG_NAME, "volume = " + String.valueOf(volume));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Saves the final position once more when a drag ends; the value is the same as
				// the last onProgressChanged.
				int volume = seekBar.getProgress();
				siManager.setAudioVolume(volume);
				LogUtil.i(TAG_NAME, "volume = " + String.valueOf(volume));
			}
		});
	}
	private void setOnClickListenerVolumeDown() {
		ImageView iv = (ImageView)findViewById(R.id.btnVolumeDonw);
		iv.setEnabled(true);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The bar is looked up again here rather than taken from the field; both refer to
				// the same view id.
				SeekBar seekbar = (SeekBar) findViewById(R.id.seekbarVolumeSetting);
				int volume = seekbar.getProgress();
				// Steps by one and stops at 0. For example, progress 3 becomes 2, and setProgress
				// then triggers the listener, which saves 2.
				if (volume > 0) {
					volume--;
					seekbar.setProgress(volume);
				}
			}
		});
	}
	private void setOnClickListenerVolumeUp() {
		ImageView iv = (ImageView)findViewById(R.id.btnVolumeUp);
		iv.setEnabled(true);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SeekBar seekbar = (SeekBar) findViewById(R.id.seekbarVolumeSetting);
				int volume = seekbar.getProgress();
				// Steps by one up to getMax(). With the max of 10 set in initializeView, a press
				// at 10 does nothing.
				if (volume < seekbar.getMax()) {
					volume++;
					seekbar.setProgress(volume);
				}
			}
		});
	}
	private void setOnClickListenerIdPass() {
		OriginalBtn btn = (OriginalBtn) findViewById(R.id.buttonSettingID);
		btn.setEnabled(true);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), SettingsIdPassActivity.class);
				SettingsActivity.this.startActivity(intent);
			}
		});
	}

	private void setOnClickListenerPrivacyPolicy() {
		TextView tv = (TextView) this.findViewById(R.id.textPrivacyPolicy);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the policy page with ACTION_VIEW, so whichever app handles http links
				// shows it.
				Uri uri = Uri.parse("http://app.example/praivacy/");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}
	
	// Current View methods
	@Override
	protected void initializeView() {
		super.initializeView();
		// stop SIP Service if necessary
		SipService.setDelegate(null);
		// Clearing the delegate before stopping the monitor means no SipService callbacks reach an
		// old delegate while this screen is open.
		SipService.stopMonitor();
		
		// setup view state
		seekbarVolumeSetting.setMax(10);

		boolean isReviewPassed = CommonUtils.isReviewPassed();
		// The ID/password button and its divider are made visible only when this CommonUtils check
		// returns true.
		if (isReviewPassed) {
			OriginalBtn buttonSettingID = (OriginalBtn) findViewById(R.id.buttonSettingID);
			buttonSettingID.setVisibility(View.VISIBLE);
			View line = findViewById(R.id.lineSettinDivider2);
			line.setVisibility(View.VISIBLE);
		}
	}
	@Override
	protected void finalizeView() {
		super.finalizeView();
	}

	
	// Settings view methods:
	protected final void setSettingsView() {
		siManager = SettingsInfoManager.sharedManager(this);
		// Called before getAudioVolume, so the volume read on the next lines is the one after this
		// call.
		siManager.setAudioVolumeLastValue();
		checkboxNotifyNumber.setChecked(siManager.isNotifyPhoneNumber());
		seekbarVolumeSetting.setProgress(siManager.getAudioVolume());
	}
}
