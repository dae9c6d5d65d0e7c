/*
 * A screen that checks an ID and password against CommonUtils.checkAuthentication, using the
 * stored ID code, and records the result in SettingsInfoManager. Sending first checks that neither
 * field is empty, then locks the inputs and calls the check. Result "1" stores a Male gender flag,
 * the start flag, the ID as preca code and the Prepaid type, then shows a thanks dialog whose OK
 * restarts the app. Result "2" sets the dummy background flag and restarts at once.
 * resetStatusViews keeps the inputs locked for "1" and "2", and unlocks them for any other result.
 */
package jp.garvafen.keypad.dialactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.keypad.AppConst;
import jp.garvafen.keypad.CommonUtils;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.SettingsInfoManager;
import jp.garvafen.keypad.TopActivity;
import jp.garvafen.keypad.corneractivity.AppDialogThanksFragment;
import jp.garvafen.keypad.originalview.OriginalBtn;

public class SettingsIdPassActivity extends SipCommonActivity implements AppDialogThanksFragment.OnMenuEvents {
	private static final String TAG_NAME = "SettingsIdPassActivity";
	/**
	 * Assigned in onCreate but not read anywhere in this class.
	 */
	private Activity mActivity;

	private SettingsInfoManager siManager = null;

	private UserSettingsInfo settingsInfo;

	// **********************
	// Main Activity methods:
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.i(TAG_NAME, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sip_settings_idpass);
		mActivity = this;

		settingsInfo = UserSettingsInfo.getUserDefaults(this);
		siManager = SettingsInfoManager.sharedManager(this);

		// siManager is assigned before this point because setOnClickListenerReset reads
		// isDummyBackGround while it sets up the button.
		setOnClickListenerSend();
		setOnClickListenerBack();
		setOnClickListenerReset();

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

	// Button & Misc event handlings
	private void setOnClickListenerSend() {
		ImageButton btn = (ImageButton) this.findViewById(R.id.btnSend);
		// Sets the default unlocked state with "0" before initializeView can lock it again for an
		// already stored gender flag.
		resetStatusViews("0");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// hide software keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				String id = ((EditText) findViewById(R.id.editTextId)).getText().toString().trim();
				String pass = ((EditText) findViewById(R.id.editTextPass)).getText().toString().trim();
				// The ID is checked before the password, so when both are empty only the ID hint
				// appears. Both values are trimmed, so input made only of spaces counts as empty.
				if (id.equals("")) {
					int[] pos = {0, 0};
					((EditText) findViewById(R.id.editTextId)).getLocationInWindow(pos);
					Toast ts = Toast.makeText(getApplicationContext(), R.string.hint_id, Toast.LENGTH_SHORT);
					// The toast is placed at the top with the field's window coordinates as
					// offsets, so it appears near the field that is missing.
					ts.setGravity(Gravity.TOP, pos[0], pos[1]);
					ts.show();
				} else if (pass.equals("")) {
					int[] pos = {0, 0};
					((EditText) findViewById(R.id.editTextPass)).getLocationInWindow(pos);
					Toast ts = Toast.makeText(getApplicationContext(), R.string.hint_pass, Toast.LENGTH_SHORT);
					ts.setGravity(Gravity.TOP, pos[0], pos[1]);
					ts.show();
				} else {
					// Locks the inputs and the send button before the check, so a second tap
					// cannot start another check while this one runs.
					resetStatusViews("1");
					// check authentication between id and pass by system
					String authFlag = CommonUtils.checkAuthentication(id, pass, siManager.getIdCode());
					// set user flag according to the auth result
					if (authFlag.equals("1")) {
						setGenderFlag(AppConst.UserGenderFlag.Male);
						siManager.setUserStartFlag(true);
						siManager.setPrecaCode(id);
						siManager.setUserPaidType(AppConst.UserPaidType.Prepaid);
						showThanksDialog();
					} else if (authFlag.equals("2")) {
						siManager.setDummyBackGround(true);
						// reBootApp calls finish, but this handler keeps running, so
						// resetStatusViews below still runs and keeps the inputs locked for "2".
						reBootApp();
					}
					// Called with verbose set, so a result other than "1" or "2" unlocks the form
					// and shows a "not authenticated" toast.
					resetStatusViews(authFlag, true);
				}
			}
		});
	}
	private void setOnClickListenerBack() {
		OriginalBtn btnBack = (OriginalBtn) findViewById(R.id.btnBack);
		btnBack.setEnabled(true);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SettingsIdPassActivity.this.finish();
			}
		});
	}
	private void setOnClickListenerReset() {
		final OriginalBtn btnReset = (OriginalBtn) findViewById(R.id.btnReset);
		final ImageView textReset = (ImageView) findViewById(R.id.textReset);
		// The button starts enabled and visible only while the dummy background flag is set; the
		// listener is attached in every case.
		if(siManager.isDummyBackGround()) {
			btnReset.setEnabled(true);
			btnReset.setVisibility(View.VISIBLE);
			textReset.setVisibility(View.VISIBLE);
		}
		btnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clears the flag and hides the button and its label. The button stays enabled but
				// can no longer be seen.
				siManager.setDummyBackGround(false);
				btnReset.setVisibility(View.INVISIBLE);
				textReset.setVisibility(View.INVISIBLE);
			}
		});
	}

	private void setOnFocusKeyboard() {
		// when changing focus, hide software keyboard
		int[] rids = {R.id.editTextId, R.id.editTextPass};
		for (int rid : rids) {
			EditText et = (EditText) findViewById(rid);
			et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus) {
					} else {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
		}
	}

	// Current View methods
	@Override
	protected void initializeView() {
		super.initializeView();

		// A stored Male or Female flag counts as already authenticated; the form opens locked and
		// shows an "already authenticated" toast.
		boolean authed = this.isSetGenderFlag();
		if (authed) {
			resetStatusViews("1");
			Toast ts = Toast.makeText(getApplicationContext(), "認証済みです", Toast.LENGTH_SHORT);
			ts.show();
		}
	}
	@Override
	protected void finalizeView() {
		super.finalizeView();
	}
	private void resetStatusViews(String authFlag) {
		resetStatusViews(authFlag, false);
	}
	private void resetStatusViews(String authFlag, boolean verbose) {
		ImageButton btn = (ImageButton) findViewById(R.id.btnSend);
		// Only "1" and "2" lock the form. Any other string, including the "0" default, re-enables
		// the fields and sets the send button back to full opacity.
		if (authFlag.equals("1") || authFlag.equals("2")) {
			// auth accepted: lock the input
			findViewById(R.id.editTextId).setEnabled(false);
			findViewById(R.id.editTextPass).setEnabled(false);
			btn.setAlpha(0.5f);
			btn.setEnabled(false);
		} else {
			// auth status NG as default
			findViewById(R.id.editTextId).setEnabled(true);
			findViewById(R.id.editTextPass).setEnabled(true);
			btn.setAlpha(1.0f);
			btn.setEnabled(true);
			if (verbose) {
				Toast.makeText(getApplicationContext(), "認証されませんでした", Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Settings view methods
	protected void setGenderFlag(AppConst.UserGenderFlag genderFlag) {
		siManager.setUserGenderFlag(genderFlag);
	}
	protected boolean isSetGenderFlag() {
		AppConst.UserGenderFlag flag = siManager.getUserGenderFlag();
		return (flag == AppConst.UserGenderFlag.Male || flag == AppConst.UserGenderFlag.Female);
	}

	// popup thanks
	protected void showThanksDialog() {
		AppDialogThanksFragment dialog = AppDialogThanksFragment.newInstance(this);
		// The dialog cannot be dismissed by back or by tapping outside, so its OK button, which
		// calls appDialogThanks_onClickOK, is the way out.
		dialog.setCancelable(false);
		dialog.show(getFragmentManager(), TAG_NAME);
	}
	@Override
	public void appDialogThanks_onClickOK() {
		reBootApp();
	}

	// reboot
	protected void reBootApp() {
		Intent intent = new Intent(this, TopActivity.class);
		// NEW_TASK together with CLEAR_TOP brings TopActivity forward and removes any activities
		// above it in its task. The extra is keyed by the enum constant's name.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(AppConst.IntentKey.NO_SPLASH_SCREEN_FLAG.name(), true);
		startActivity(intent);
		finish();
	}
}
