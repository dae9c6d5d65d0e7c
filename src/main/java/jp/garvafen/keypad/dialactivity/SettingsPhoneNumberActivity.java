/*
 * A phone-number registration screen. It checks the SIM when SIM checking is enabled, then
 * validates the typed number and sends it, with the stored gender flag and ID code, to
 * CommonUtils.requestRegisterPhoneNumber. A non-empty auth ID in reply is stored, and the user is
 * sent to the auth service's phone number for that gender. willTerminate links the call click to
 * onResume: after the dialer returns, the app's activities are ended through CommonUtils. A back
 * button exists only when the launching intent asks for it.
 */
package jp.garvafen.keypad.dialactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.keypad.AppConst;
import jp.garvafen.keypad.CommonUtils;
import jp.garvafen.keypad.DebugSettingsFragmentActivity;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.SettingsInfoManager;
import jp.garvafen.keypad.UrlSchemeInfo;
import jp.garvafen.keypad.originalview.OriginalBtn;

public class SettingsPhoneNumberActivity extends SipCommonActivity {
	private static final String TAG_NAME = "SettingsPhoneNumberActivity";
	private Activity mActivity;
	private SettingsInfoManager siManager = null;

	private UserSettingsInfo settingsInfo;

	private EditText mEditTextPhoneNumber;
	private OriginalBtn mBtnCall;
	/**
	 * Set only after the auth call is started; onResume reads it and clears it.
	 */
	private boolean willTerminate = false;
	private OriginalBtn mBtnBack;
	private ImageView mTextBack;

	// **********************
	// Main Activity methods:
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.i(TAG_NAME, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sip_settings_phone_number);
		mActivity = this;
		mEditTextPhoneNumber = (EditText) this.findViewById(R.id.editTextPhoneNumber);
		mBtnCall = (OriginalBtn) this.findViewById(R.id.btnCall);
		mBtnBack = (OriginalBtn) this.findViewById(R.id.btnBack);
		mTextBack = (ImageView) this.findViewById(R.id.textBack);

		settingsInfo = UserSettingsInfo.getUserDefaults(this);
		// siManager starts as null, so this assignment always happens on the first onCreate.
		if (siManager == null) {
			siManager = SettingsInfoManager.sharedManager(this);
		}

		boolean isShowBackButton = getIntent().getBooleanExtra(AppConst.IntentKey.SHOW_BACK_BUTTON.name(), false);
		if (isShowBackButton) {
			// The extra is removed after it is read, so later calls to getIntent() on this
			// activity see the default false.
			getIntent().removeExtra(AppConst.IntentKey.SHOW_BACK_BUTTON.name());
			setOnClickListenerBack();
		}
		setOnClickListenerCall();

		initializeView();
		unsetSensorProximity();
	}
	@Override
	protected void onResume() {
		LogUtil.i(TAG_NAME, "onResume");
		super.onResume();
		// A true flag means the user is coming back after the auth call was placed, so the app's
		// activities are ended instead of showing this form again.
		if (willTerminate) {
			CommonUtils.terminateActivities(getApplicationContext());
			willTerminate = false;
		}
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
	private void setOnClickListenerNotifyNumber() {
	}

	private void setOnClickListenerCall() {
		OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnCall);
		btn.setEnabled(true);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// check SIM first
				if (siManager.isSimCheck()) {
					if (!CommonUtils.isValidSimStatus(getApplicationContext())) {
						Toast ts = Toast.makeText(getApplicationContext(), "有効なSIMカードが確認できません", Toast.LENGTH_LONG);
						ts.show();
						return;
					}
				}

				mEditTextPhoneNumber.setEnabled(false);
				mBtnCall.setAlpha(0.5f);
				mBtnCall.setEnabled(false);

				boolean okPhoneNumber = true;
				// TEL番号の有効性を確認
				String phoneNumberFromUI = mEditTextPhoneNumber.getText().toString().trim();
				boolean isValidPhoneNumber = CommonUtils.isValidPhoneNumber(phoneNumberFromUI);
				// The number must pass CommonUtils.isValidPhoneNumber after trimming; an empty
				// field goes through the same check.
				okPhoneNumber &= isValidPhoneNumber;
				LogUtil.i(TAG_NAME, "phone number check: " + phoneNumberFromUI + " => " + String.valueOf(isValidPhoneNumber));

				if (!okPhoneNumber) {
					int[] pos = {0, 0};
					mEditTextPhoneNumber.getLocationInWindow(pos);
					Toast ts = Toast.makeText(getApplicationContext(), "携帯番号が正しくありません", Toast.LENGTH_LONG);
					// The toast is placed just below the top of the field: x offset 1, y offset
					// the field's window top plus 40 pixels.
					ts.setGravity(Gravity.TOP, 1, pos[1] + 40);
					ts.show();
					mEditTextPhoneNumber.setEnabled(true);
					mBtnCall.setAlpha(1.0f);
					mBtnCall.setEnabled(true);
				} else {
					// The number is saved before the server request, so it stays stored even if
					// registration fails.
					siManager.setUserPhoneNumber(phoneNumberFromUI);
					siManager.setNoDisplayNonNotificationPopup(false);
					String idCode = siManager.getIdCode();
					AppConst.UserGenderFlag userGenderFlag = siManager.getUserGenderFlag();
					// 通信し、成功したら手動でユーザーが発信する。
					String telAuthId = CommonUtils.requestRegisterPhoneNumber(phoneNumberFromUI, userGenderFlag, idCode);
					LogUtil.i("", "test006:1:" + telAuthId);
					// An empty string is treated as a failed registration: a toast is shown and
					// the form is unlocked for another try.
					if (telAuthId.equals("")) {
						Toast ts = Toast.makeText(getApplicationContext(), "認証登録に失敗しました", Toast.LENGTH_LONG);
						ts.show();
						LogUtil.i("", "test006:2");
						mEditTextPhoneNumber.setEnabled(true);
						mBtnCall.setAlpha(1.0f);
						mBtnCall.setEnabled(true);
					} else {
						siManager.setTelAuthId(telAuthId);
						UrlSchemeInfo.resetUserDefaults();
						// The number dialed depends on the stored gender flag, and it is the same
						// flag that was sent with the registration.
						CommonUtils.phoneCall(mActivity, CommonUtils.getAuthservPhoneNumber(userGenderFlag));
						willTerminate = true;
					}
				}
			}
		});
	}
	private void setOnClickListenerBack() {
		OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnBack);
		btn.setVisibility(View.VISIBLE);
		btn.setEnabled(true);
		mTextBack.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeView();
			}
		});
	}
	private void setOnClickListenerDebugSettings() {
		ImageView iconSmartphone = (ImageView) findViewById(R.id.iconSmartphone);
		iconSmartphone.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				Intent intent = new Intent(getApplicationContext(), DebugSettingsFragmentActivity.class);
				SettingsPhoneNumberActivity.this.startActivity(intent);
				SettingsPhoneNumberActivity.this.finish();
				return false;
			}
		});
	}

	// Current View methods
	@Override
	protected void initializeView() {
		// phone number entry
		String phoneNumber = CommonUtils.getValidRegisteredUserPhoneNumber(siManager);
		// The field is filled in only when the stored number passes the same check that the call
		// button uses, so an invalid stored value leaves it empty.
		if (CommonUtils.isValidPhoneNumber(phoneNumber)) {
			mEditTextPhoneNumber.setText(phoneNumber);
		}
		super.initializeView();
	}
	@Override
	protected void finalizeView() {
		super.finalizeView();
	}

	protected final void closeView() {
		LogUtil.i(TAG_NAME, "closeView");
		// The finish is posted to the main looper instead of being run inline, so it happens after
		// the current click event has been handled.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				boolean isBackToApp = true;
				if (isBackToApp) {
					UrlSchemeInfo.resetUserDefaults();
				}
				SettingsPhoneNumberActivity.this.finish();
			}
		});
	}
}
