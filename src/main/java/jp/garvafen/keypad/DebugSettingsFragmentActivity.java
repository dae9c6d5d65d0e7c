/*
 * Debug screen that shows the settings stored in SettingsInfoManager and writes each change
 * straight back to it. onCreate binds the views from the debug_setting layout and attaches one
 * listener per control. onResume calls refreshViews, so the controls are reloaded from storage
 * every time the screen returns to the foreground. Checkboxes and radio buttons save on click, and
 * the three text fields save on every text change, so there is no separate save step. The back key
 * finishes the activity here instead of being swallowed as it is in the base class.
 */
package jp.garvafen.keypad;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import jp.co.bravino.Util.LogUtil;

/**
 * デバッグ画面
 *
 */
public class DebugSettingsFragmentActivity extends FragmentActivityCommon {

    /** ログ用TAG */
    private static final String TAG_NAME = "DebugSettingsFragmentActivity";

    /** チェックボックス＜新着通知＞ */
    private CheckBox mCheckboxNotify;

    /** チェックボックス＜起動フラグ＞ */
    private CheckBox mCheckboxStartFlag;

    /** ラジオ＜未設定＞ */
    private RadioButton mRadioNone;

    /** ラジオ＜男性＞ */
    private RadioButton mRadioMale;

    /** ラジオ＜女性＞ */
    private RadioButton mRadioFemale;

    /** ラジオ＜これから＞ */
    private RadioButton mRadioCust;

    /** 電話番号の入力位置 */
    private EditText mEditTextPhoneNumber;

    /** "Good/Bad" 文字列 */
    private TextView mTextViewPhoneNumber;

    /** チェックボックス 履歴を２レコード表示 */
    private CheckBox mCheckboxCallHistory2Rows;

    /** チェックボックス SIMチェック */
    private CheckBox mCheckboxSimCheck;

    /** チェックボックス 登録フラグによるポップアップを非表示 */
    private CheckBox mCheckboxNoPopupDisplayRegister;

    /** チェックボックス 非通知ポップアップを非表示 */
    private CheckBox mCheckboxNoPopupDisplayNonNotification;

    /** チェックボックス 電話認証済 */
    private CheckBox mCheckboxTelAuthFlag;

    /** 認証ID */
    private EditText mEditTextIdCode;

    /** 利用者番号 */
    private EditText mEditTextTelAuthId;

    /** チェックボックス 通知着信に端末音量を強制適用 */
    private CheckBox mCheckboxForceAudioVolume;

    /** 永続保存情報 */
    SettingsInfoManager siManager = null;


    /**
     * (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        LogUtil.i(TAG_NAME, "onCreate");

        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below; otherwise they return null
        // and the listener setup fails with a NullPointerException.
        setContentView(R.layout.debug_setting);

        // ソフトキーボードを常に非表示にする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // インスタンス取得
        mCheckboxNotify = (CheckBox)findViewById(R.id.checkboxNotifyNumber);
        mCheckboxStartFlag = (CheckBox)findViewById(R.id.checkboxStartFlag);
        mRadioNone = (RadioButton)findViewById(R.id.radioGenderNone);
        mRadioMale = (RadioButton)findViewById(R.id.radioGenderMale);
        mRadioFemale = (RadioButton)findViewById(R.id.radioGenderFemale);
        mRadioCust = (RadioButton)findViewById(R.id.radioGenderCust);
        mEditTextPhoneNumber = (EditText)findViewById(R.id.editTextPhoneNumber);
        mTextViewPhoneNumber = (TextView)findViewById(R.id.textViewPhoneNumber);
        mCheckboxCallHistory2Rows = (CheckBox)findViewById(R.id.checkboxCallHistory2RowsFlag);
        mCheckboxSimCheck = (CheckBox)findViewById(R.id.checkboxSimCheckFlag);
        mCheckboxNoPopupDisplayRegister = (CheckBox)findViewById(R.id.checkboxNoDisplayRegister);
        mCheckboxNoPopupDisplayNonNotification = (CheckBox)findViewById(R.id.checkboxNoDisplayNonNotification);
        mCheckboxTelAuthFlag = (CheckBox)findViewById(R.id.checkboxTelAuthFlag);
        mEditTextIdCode = (EditText)findViewById(R.id.editTextIdCode);
        mEditTextTelAuthId = (EditText)findViewById(R.id.editTextTelAuthId);
        mCheckboxForceAudioVolume = (CheckBox)findViewById(R.id.checkboxForceAudioVolumeFlag);

        // This field hides the base class's siManager of the same name. The base onCreate fills
        // only its own copy, so this one has to be set here before refreshViews or any listener
        // uses it.
        if (siManager == null) {
            siManager = SettingsInfoManager.sharedManager(this);
        }

        // イベント設定
        setOnClickListenerNotify();
        setOnClickListenerStartFlag();
        setOnClickListenerGenderFlag();
        // The text watchers are attached before onResume fills the fields, so the setText calls in
        // refreshViews also fire them and write the loaded values back to storage unchanged.
        setOnListenerPhoneNumber();
        setOnClickListenerCallHistory2RowsFlag();
        setOnClickListenerSimCheckFlag();
        setOnClickListenerTelAuthFlag();
        setOnClickListenerNoPopupDisplayRegister();
        setOnClickListenerNoPopupDisplayNonNotification();
        setOnListenerEditText(mEditTextIdCode);
        setOnListenerEditText(mEditTextTelAuthId);
        setOnClickListenerForceAudioVolumeFlag();
    }

    /**
     * (非 Javadoc)
     * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only a BACK key-down is handled here: it finishes the activity and returns true without
        // reaching FragmentActivityCommon's override, which would swallow it. Key-up events and
        // all other keys go on through the base chain.
        boolean result = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                this.finish();
                result = true;
                break;
            default:
                result = super.dispatchKeyEvent(event);
                break;
            }
        } else {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    /**
     * (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {

        LogUtil.i(TAG_NAME, "onDestroy");

        super.onDestroy();
    }

    /**
     * (非 Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // 永続保存情報を画面に反映する。
        refreshViews();
    }

    /**
     * 電話番号の入力位置の整合性チェック
     * @param phoneNumber 電話番号
     */
    private void displayPhoneNumberValidation(String phoneNumber) {
        // The label only reports Good or Bad from CommonUtils.isValidPhoneNumber. It does not stop
        // an invalid number from being saved, because the watcher stores the text before calling
        // this.
        if (CommonUtils.isValidPhoneNumber(phoneNumber)) {
            mTextViewPhoneNumber.setText("Good");
        } else {
            mTextViewPhoneNumber.setText("Bad");
        }
    }

    /**
     * 永続保存情報を画面に反映する。
     */
    private void refreshViews() {
        mCheckboxNotify.setChecked(siManager.isNotifyPhoneNumber());
        mCheckboxStartFlag.setChecked(siManager.getUserStartFlag());
        // Exactly one radio is checked from the stored gender. NotAuthenticated, Male and Female
        // map to their own buttons, while Cust and any other value fall through to mRadioCust.
        if (siManager.getUserGenderFlag() == AppConst.UserGenderFlag.NotAuthenticated) {
            mRadioNone.setChecked(true);
        } else if (siManager.getUserGenderFlag() == AppConst.UserGenderFlag.Male) {
            mRadioMale.setChecked(true);
        } else if (siManager.getUserGenderFlag() == AppConst.UserGenderFlag.Female) {
            mRadioFemale.setChecked(true);
        } else {
            mRadioCust.setChecked(true);
        }
        String phoneNumber = siManager.getUserPhoneNumber();
        // setText fires the watcher from setOnListenerPhoneNumber, which stores the same number
        // again and already updates the label; the explicit call below repeats that validation.
        mEditTextPhoneNumber.setText(phoneNumber);
        displayPhoneNumberValidation(phoneNumber);

        mCheckboxCallHistory2Rows.setChecked(siManager.isCallHistory2Rows());
        mCheckboxSimCheck.setChecked(siManager.isSimCheck());
        mCheckboxNoPopupDisplayRegister.setChecked(siManager.isNoDisplayRegisterPopup());
        mCheckboxNoPopupDisplayNonNotification.setChecked(siManager.isNoDisplayNonNotificationPopup());

        mCheckboxTelAuthFlag.setChecked(siManager.isTelAuthenticated());
        // These setText calls likewise trigger the Update watchers, which store the loaded values
        // again.
        mEditTextIdCode.setText(siManager.getIdCode());
        mEditTextTelAuthId.setText(siManager.getTelAuthId());

        mCheckboxForceAudioVolume.setChecked(siManager.isForceAudioVolume());
    }

    /**
     * チェックボックス(新着通知)のイベント受信
     */
    private void setOnClickListenerNotify() {
        // On a click, isChecked already reflects the toggled state, so each checkbox listener
        // stores the new value at once.
        mCheckboxNotify.setEnabled(true);
        mCheckboxNotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean flag = mCheckboxNotify.isChecked();
                siManager.setIsNotifyPhoneNumber(flag);
            }
        });
    }

    /**
     * チェックボックス(起動フラグ)のイベント受信
     */
    private void setOnClickListenerStartFlag() {
        mCheckboxStartFlag.setEnabled(true);
        mCheckboxStartFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean flag = mCheckboxStartFlag.isChecked();
                siManager.setUserStartFlag(flag);
            }
        });
    }

    /**
     * ラジオボタン(性別フラグ)のイベント受信
     */
    private void setOnClickListenerGenderFlag() {

        mRadioNone.setEnabled(true);
        mRadioMale.setEnabled(true);
        mRadioFemale.setEnabled(true);
        mRadioCust.setEnabled(true);

        mRadioNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking a radio that is already checked leaves it checked, so the same value is
                // saved again. The isChecked guard skips the write only when the click did not
                // leave this button selected.
                boolean flag = mRadioNone.isChecked();
                if (flag) {
                    siManager.setUserGenderFlag(AppConst.UserGenderFlag.NotAuthenticated);
                }
            }
        });

        mRadioMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean flag = mRadioMale.isChecked();
                if (flag) {
                    siManager.setUserGenderFlag(AppConst.UserGenderFlag.Male);
                }
            }
        });

        mRadioFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean flag = mRadioFemale.isChecked();
                if (flag) {
                    siManager.setUserGenderFlag(AppConst.UserGenderFlag.Female);
                }
            }
        });

        mRadioCust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean flag = mRadioCust.isChecked();
                if (flag) {
                    siManager.setUserGenderFlag(AppConst.UserGenderFlag.Cust);
                }
            }
        });
    }

    /**
     * 電話番号の入力位置のイベント受信
     */
    private void setOnListenerPhoneNumber() {
        mEditTextPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This runs on every keystroke, so each partial number is saved; for example,
                // typing 090 stores 0, then 09, then 090.
                String phoneNumber = s.toString();
                siManager.setUserPhoneNumber(phoneNumber);
                // 整合性のチェック
                displayPhoneNumberValidation(phoneNumber);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * チェックボックス＜履歴を２レコード表示＞押下のイベント受信
     */
    private void setOnClickListenerCallHistory2RowsFlag() {
        mCheckboxCallHistory2Rows.setEnabled(true);
        mCheckboxCallHistory2Rows.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean flag = mCheckboxCallHistory2Rows.isChecked();
                siManager.setIsCallHistory2Rows(flag);
            }
        });
    }

    /**
     * チェックボックス＜SIMチェック＞押下のイベント受信
     */
    private void setOnClickListenerSimCheckFlag() {
        mCheckboxSimCheck.setEnabled(true);
        mCheckboxSimCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean flag = mCheckboxSimCheck.isChecked();
                siManager.setIsSimCheck(flag);
            }
        });
    }

    /**
     * チェックボックス＜電話認証済＞押下のイベント受信
     */
    private void setOnClickListenerTelAuthFlag() {
        mCheckboxTelAuthFlag.setEnabled(true);
        mCheckboxTelAuthFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean flag = mCheckboxTelAuthFlag.isChecked();
                siManager.setTelAuthenticated(flag);
            }
        });
    }

    /**
     * 編集テキスト＜認証ID＞＜利用者番号＞の入力イベント受信
     */
    private void setOnListenerEditText(EditText editText) {
        // Local helper that chooses the setter from the view id captured when the listener is
        // attached. An id other than editTextIdCode or editTextTelAuthId matches no case, and its
        // text is ignored.
        class Update {
            private int id;

            Update(int id) {
                this.id = id;
            }

            public void run(String str) {
                switch (id) {
                    case R.id.editTextIdCode:
                        siManager.setIdCode(str);
                        break;
                    case R.id.editTextTelAuthId:
                        siManager.setTelAuthId(str);
                        break;
                }
            }
        };
        // The id is read only once, here, so the view must already carry its layout id when this
        // method is called.
        final Update update = new Update(editText.getId());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every change stores the full current text, so deleting all characters saves an
                // empty value.
                String str = charSequence.toString();
                update.run(str);
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Saves the checkbox state through setNoDisplayRegisterPopup on every click; refreshViews
     * reads it back through isNoDisplayRegisterPopup.
     */
    private void setOnClickListenerNoPopupDisplayRegister() {
        mCheckboxNoPopupDisplayRegister.setEnabled(true);
        mCheckboxNoPopupDisplayRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean flag = mCheckboxNoPopupDisplayRegister.isChecked();
                siManager.setNoDisplayRegisterPopup(flag);
            }
        });
    }
    /**
     * Same click-and-save pattern through setNoDisplayNonNotificationPopup, which refreshViews
     * reads back with isNoDisplayNonNotificationPopup.
     */
    private void setOnClickListenerNoPopupDisplayNonNotification() {
        mCheckboxNoPopupDisplayNonNotification.setEnabled(true);
        mCheckboxNoPopupDisplayNonNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean flag = mCheckboxNoPopupDisplayNonNotification.isChecked();
                siManager.setNoDisplayNonNotificationPopup(flag);
            }
        });
    }

    /**
     * Same pattern for the forced audio volume flag, which refreshViews reads back through
     * isForceAudioVolume.
     */
    private void setOnClickListenerForceAudioVolumeFlag() {
        mCheckboxForceAudioVolume.setEnabled(true);
        mCheckboxForceAudioVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean flag = mCheckboxForceAudioVolume.isChecked();
                siManager.setForceAudioVolume(flag);
            }
        });
    }
}
