/*
 * Shows the screen where the user registers or changes their own phone number, and runs the
 * registration flow behind its call button. The call button's handler does the following in order:
 * it checks the SIM when that check is enabled, then validates the trimmed number and stores it.
 * It then asks the server for a tel auth id, stores that id and dials the auth service number.
 * After a successful dial, willTerminate makes the next onResume end the activities once. Shared
 * state lives in siManager and mActivity from BaseFragment, and the three views are fields because
 * the listeners, onPause and the helpers all reach them.
 */
package jp.garvafen.keypad.corneractivity;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.keypad.AppConst;
import jp.garvafen.keypad.CommonUtils;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.originalview.OriginalBtn;

public class AppTabASecondFragment extends BaseFragment  {
    private static final String TAG_NAME = "AppTabASecondFragment";

    private EditText editTextPhoneNumber;
    private OriginalBtn btnCall;
    private OriginalBtn btnBack;

    /**
     * Set to true only after a successful dial in the call handler. The next onResume consumes it,
     * calling CommonUtils.terminateActivities once and clearing the flag, so later resumes do
     * nothing extra.
     */
    private boolean willTerminate = false;

    //===================================================================
    // ライフサイクル関連
    //===================================================================
    /**
     * Fragmentの描画処理
     * @param inflater LayoutInflater
     * @param container Viewグループ
     * @param savedInstanceState SavedInstanceState
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // SharedPreferences
        final String phoneNumber = siManager.getUserPhoneNumber();
        final String idCode = siManager.getIdCode();
        final String telAuthId = siManager.getTelAuthId();

        // 表示対象のレイアウトを決定
        int screenId;
        // A number counts as registered only through all three stored values (number, id code and
        // tel auth id), which picks the change layout over the register layout. Both layouts must
        // contain btnCall, editTextPhoneNumber and btnBack, because the results of findViewById
        // are cast and used below without null checks.
        if (CommonUtils.isRegisteredPhoneNumber(phoneNumber, idCode, telAuthId)) {
            // 登録済
            screenId = R.layout.app_sip_settings_phone_number_change;
        } else {
            // 未登録
            screenId = R.layout.app_sip_settings_phone_number_register;
        }
        final View view = inflater.inflate(screenId, container, false);

        // ビューの取得
        btnCall = (OriginalBtn) view.findViewById(R.id.btnCall);
        editTextPhoneNumber = (EditText) view.findViewById(R.id.editTextPhoneNumber);
        btnBack = (OriginalBtn) view.findViewById(R.id.btnBack);

        // 戻るボタンは登録状態に関わらず表示する
        btnBack.setVisibility(View.VISIBLE);

        // イベント設定
        setOnClickListenerCall();
        setOnClickListenerBack();

        // 電話番号をEditViewにセット
        displayPhoneNumber();

        return view;
    }

    /**
     * onPause
     */
    @Override
    public void onPause() {
        // EditTextからキーボードは消す
        final InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // editTextPhoneNumber is assigned in onCreateView, so this relies on the view having been
        // created before the fragment pauses.
        inputMethodManager.hideSoftInputFromWindow(editTextPhoneNumber.getWindowToken(), 0);

        super.onPause();
    }

    /**
     * onResume
     */
    @Override
    public void onResume() {
        super.onResume();
        if (willTerminate) {
            CommonUtils.terminateActivities(mActivity);
            willTerminate = false;
        }
    }

    //===================================================================
    // イベント設定関連
    //===================================================================
    /**
     * 「登録して電話をかける」ボタンのイベント設定
     */
    private void setOnClickListenerCall() {

        // The button is re-enabled on every view creation, so a dimmed or disabled state from an
        // earlier view does not carry over.
        btnCall.setEnabled(true);
        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // SIM入っているか確認する設定かつ、SIMが入っていないか確認できないSIMスロットがある
                if (siManager.isSimCheck() && !CommonUtils.isValidSimStatus(mActivity)) {
                    // エラーメッセージ
                    Toast.makeText(mActivity, "有効なSIMカードが確認できません", Toast.LENGTH_LONG).show();
                } else {
                    // ユーザーが連打しないようにボタンを押せないようにする
                    editTextPhoneNumber.setEnabled(false);
                    // The field and button are locked while validation and the server request run
                    // synchronously in this handler. Every exit below restores alpha 1.0 and the
                    // enabled state. The SIM-error branch above never locks them, so it has
                    // nothing to restore.
                    btnCall.setAlpha(0.5f);
                    btnCall.setEnabled(false);

                    // 電話番号を取得、検証
                    final String phoneNumber = getPhoneNumber();

                    // 電話番号を検証
                    final boolean resultCheck = CommonUtils.isValidPhoneNumber(phoneNumber);
                    // Only the validity result is logged, never the number itself.
                    LogUtil.i(TAG_NAME, "phone number check: " + (resultCheck ? "valid" : "not valid"));

                    // 検証処理
                    if (!resultCheck) {
                        // pos receives the field's window x and y. The toast is pinned at
                        // Gravity.TOP with a y offset of pos[1] + 40. For example, a field at
                        // y=300 puts the toast 340 px from the top, just below the field's top
                        // edge.
                        int[] pos = {0, 0};
                        editTextPhoneNumber.getLocationInWindow(pos);
                        final Toast ts = Toast.makeText(mActivity.getApplicationContext(), "携帯番号が正しくありません", Toast.LENGTH_LONG);
                        ts.setGravity(Gravity.TOP, 1, pos[1] + 40);
                        ts.show();

                        // ボタン、編集欄を活性する
                        editTextPhoneNumber.setEnabled(true);
                        btnCall.setAlpha(1.0f);
                        btnCall.setEnabled(true);
                        return;
                    }

                    // 電話番号を保存
                    siManager.setUserPhoneNumber(phoneNumber);

                    // 非通知ポップアップの非表示設定を解除
                    siManager.setNoDisplayNonNotificationPopup(false);

                    // 入力された電話番号、データベースの設定をもとにサーバーに電話番号を事前認証する
                    boolean isFemale = isFemale();
                    final String idCode = siManager.getIdCode();
                    final AppConst.UserGenderFlag genderFlag = siManager.getUserGenderFlag();
                    // An empty auth id is the failure signal. In that case the controls are
                    // unlocked, nothing else is saved and no call is placed.
                    final String aTelAuthId = CommonUtils.requestRegisterPhoneNumber(phoneNumber, genderFlag, idCode);
                    if (aTelAuthId.equals("")) {
                        // 失敗
                        editTextPhoneNumber.setEnabled(true);
                        btnCall.setAlpha(1.0f);
                        btnCall.setEnabled(true);
                        return;
                    } else {
                        // 成功

                        // AuthIdを保存
                        siManager.setTelAuthId(aTelAuthId);

                        // authservに電話をかける
                        editTextPhoneNumber.setEnabled(true);
                        btnCall.setAlpha(1.0f);
                        btnCall.setEnabled(true);

                        // The number dialed depends on the stored gender flag. The same flag was
                        // sent with the registration request.
                        final String authservPhoneNumber = CommonUtils.getAuthservPhoneNumber(genderFlag);
                        CommonUtils.phoneCall(mActivity, authservPhoneNumber);
                        // This is set after the call is started, so the termination in onResume
                        // happens only for a completed registration request.
                        willTerminate = true;
                    }
                }
            }
        });
    }

    /**
     * 「設定画面に戻る」ボタンのイベント設定
     */
    private void setOnClickListenerBack() {

        btnBack.setEnabled(true);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Returns to the previous screen by popping the activity's fragment stack, with no
                // changes saved.
                mActivity.popFragments();
            }
        });
    }

    //===================================================================
    // ユーティリティーメソッド
    //===================================================================
    /**
     * 電話番号取得する
     * @return 電話番号
     */
    private String getPhoneNumber() {
        // Trimming removes surrounding whitespace, so " 09012345678 " is validated and stored as
        // "09012345678".
        return editTextPhoneNumber.getText().toString().trim();
    }

    /**
     * 電話番号を画面に表示する
     */
    private void displayPhoneNumber() {
        // The field is prefilled from CommonUtils.getValidRegisteredUserPhoneNumber rather than
        // straight from siManager.getUserPhoneNumber.
        String phoneNumber = CommonUtils.getValidRegisteredUserPhoneNumber(siManager);
        editTextPhoneNumber.setText(phoneNumber);
    }
}
