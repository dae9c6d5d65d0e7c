/*
 * Shared base for the list screens: it loads program rows into a ListView and turns a tap on a row
 * into an extension call. showItems picks the table DAO, or the call history, from the gender flag
 * held by SettingsInfoManager and binds a TableAdapter. The listener set by setOnItemClickListener
 * checks the microphone permission and phone registration, then fetches an extension, records the
 * call through CallHistoryDao and hands the extension to the hosting activity's timer. The two
 * isSatisfy... checks decide which prompt dialog a subclass should show, and the show... methods
 * open those dialogs.
 */
package jp.garvafen.keypad.corneractivity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.keypad.AppConst;
import jp.garvafen.keypad.CommonUtils;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.SettingsInfoManager;
import jp.garvafen.keypad.dialactivity.SettingsPhoneNumberActivity;

public class BaseFragment extends Fragment implements AppDialogFragment.OnMenuEvents {
	public static final String TAG_NAME="BaseFragment";

	/**
	 * Assigned in onCreate by casting getActivity(), so this fragment must be hosted by an
	 * AppMainTabActivity or that cast throws ClassCastException.
	 */
	public AppMainTabActivity mActivity;

	/**
	 * リストビュー
	 */
	protected ListView mListView = null;

	/**
	 * Set to true only after an extension has been handed to the activity's timer; nothing in this
	 * class resets it.
	 */
	protected boolean mIsCalling = false;

	/**
	 * Filled once in onCreate and read by every gender, registration and popup check below, so
	 * none of them may run before onCreate.
	 */
	protected SettingsInfoManager siManager=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = (AppMainTabActivity) getActivity();

		// 共通設定マネージャを実体化
		if(siManager==null){
			siManager = SettingsInfoManager.sharedManager(mActivity);
		}
	}

	/**
	 * 再設定
	 */
	@Override
	public void onResume() {
		// The item click listener disables the list while a call starts, and a successful call
		// never re-enables it; returning to the screen turns taps back on here.
		if (mListView != null) {
			// タッチ判定リスナ再設定
			mListView.setEnabled(true);
		}

		super.onResume();
	}

	/**
	 * 「戻る」ボタンが押下されたときの動作
	 * @return		実行されたか否か
	 */
	public boolean onBackPressed() {
		// Returns false, meaning the back press was not handled; subclasses override this to
		// consume it.
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Builds the rows for sortType and installs a new adapter on listView, replacing any previous
	 * one.
	 */
	protected void showItems(ListView listView, TableDao.SortType sortType) {
		ArrayList<TableItem> items = null;

		// 履歴表示でない場合
		if (sortType != TableDao.SortType.CALLHISTORY) {
			TableDao dao = null;
			// isCust is tested first because isFemale also returns true for Cust, so swapping the
			// order would never pick TableCustDao.
			if (isCust()) {
				dao = new TableCustDao(mActivity.getApplicationContext());
			}
			else if (isFemale()) {
				dao = new TableFemaleDao(mActivity.getApplicationContext());
			}
			else {
				dao = new TableMaleDao(mActivity.getApplicationContext());
			}

			items = (ArrayList<TableItem>) dao.findAll(sortType);
		}
		else { // 履歴表示の場合
			// Cust maps to Gender.CUST, Female to FEMALE, and every other flag stays MALE.
			long genderId = CallHistoryDao.Gender.MALE;
			if (isCust()) {
				genderId = CallHistoryDao.Gender.CUST;
			}
			else if (isFemale()) {
				genderId = CallHistoryDao.Gender.FEMALE;
			}
			items = (ArrayList<TableItem>) CallHistoryDao.findAll(mActivity.getApplicationContext(), genderId);
		}

		// A null result from either source becomes an empty list, so the adapter never receives
		// null.
		if (items == null) {
			items = new ArrayList<TableItem>();
		}

		TableAdapter userAdapter = new TableAdapter(
				mActivity.getApplicationContext(), 0, items);
		if (isFemale()) {
			userAdapter.setFemaleFlag(true);
		}
		// The adapter gets both the raw gender flag and the paid type, besides the female flag,
		// which is set for Female and Cust alike.
		userAdapter.setGenderFlag(siManager.getUserGenderFlag());
		userAdapter.setPaidType(siManager.getUserPaidType());
		listView.setAdapter(userAdapter);
	}

	/**
	 * リストのタップ時の処理を登録
	 * 電話番号が未登録の場合は登録画面へ遷移し、
	 * それ以外の場合は内線発信処理を行う
	 */
	protected void setOnItemClickListener(final ListView listView) {
		// リストを保存
		mListView = listView;

		// Single choice lets the tapped row show as selected while its call is being set up.
		listView.setChoiceMode(listView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// マイクロフォンの権限
				if (!CommonUtils.isAuthedPermission(mActivity, Manifest.permission.RECORD_AUDIO)) {
					Toast.makeText(mActivity, R.string.not_auth_mic, Toast.LENGTH_LONG).show();
					return;
				}

				// タッチされたアイテムの内容を取得
				ListView lv = (ListView) adapterView;
				TableItem item = (TableItem) lv.getItemAtPosition(position);

				String phoneStr = siManager.getUserPhoneNumber();
				String idCode = siManager.getIdCode();
				AppConst.UserPaidType paidType = siManager.getUserPaidType();
				String telAuthId = siManager.getTelAuthId();

				boolean isRegistarPhoneNumber = CommonUtils.isRegisteredPhoneNumber(phoneStr, idCode, telAuthId);

				// 未登録の場合は登録画面へ
				if (isFemale() && !isRegistarPhoneNumber) {
					moveToPhoneNumberResiterActivity();
				}
				else if (!isFemale() && (paidType == AppConst.UserPaidType.Tel) && !isRegistarPhoneNumber) {
					moveToPhoneNumberResiterActivity();
				}
				else {
					// 選択状態にする
					view.setSelected(true);

					// 選択できないようにする
					listView.setEnabled(false);

					String msg = item.getProgramName() + "に発信しています";

					String ctiId = item.getCtiId();
					String mypStr = CommonUtils.getValidRegisteredUserPhoneNumber(siManager);
					if (isFemale()) {
						// do nothing
					}

					// 共通設定で設定した性別を取得
					AppConst.UserGenderFlag gender = siManager.getUserGenderFlag();
					// An unregistered Prepaid user has no valid number, so an empty caller number
					// is sent with the lookup.
					if (!isFemale() && (paidType == AppConst.UserPaidType.Prepaid) && !isRegistarPhoneNumber) {
						mypStr = "";
					}
					// 内線取得
					String exten = CommonUtils.getExtenFromCti(ctiId, mypStr, gender, idCode, paidType);

					// 失敗した場合の処理
					if ((exten == null) || exten.equals("")) {
						// 失敗したので有効にする
						listView.setEnabled(true);

						// 選択を解除
						view.setSelected(false);
					}
					// 成功した場合の処理
					else {
						Toast.makeText(
								mActivity.getApplicationContext()
								, msg
								, Toast.LENGTH_SHORT).show();
						mIsCalling = true;

						// The history row stores the program id with the gender flag mapped to a
						// CallHistoryDao.Gender code.
						CallHistoryDao.updateById(mActivity.getApplicationContext(), item.getProgramId(), gender);

						// 内線発信開始し、終了後にメソッドが呼び出されるようにする
						mActivity.startExtenTimer(exten, "programCall");
					}
				}
			}
		});
	}

	protected boolean isFemale() {
		AppConst.UserGenderFlag gender = siManager.getUserGenderFlag();
		LogUtil.i(TAG_NAME, "gender=" + gender.toString());
		// True for both Female and Cust, so every isFemale branch in this class also covers Cust
		// users.
		return (gender == AppConst.UserGenderFlag.Female) || (gender == AppConst.UserGenderFlag.Cust);
	}
	protected boolean isCust() {
		AppConst.UserGenderFlag gender = siManager.getUserGenderFlag();
		LogUtil.i(TAG_NAME, "gender=" + gender.toString());
		return (gender == AppConst.UserGenderFlag.Cust);
	}

	protected String requestToPHPServerOnThread(String urlString, HashMap<String, String> parameter) {
		return CommonUtils.requestToPHPServerOnThread(urlString, parameter);
	}

	/**
	 * 電話番号未登録ダイアログ表示条件充足判断
	 */
	protected boolean isSatisfyRequirementsOfPromptDialogRegister() {
		// Each early return yields false; only an unregistered, non-female user who has not
		// suppressed the popup reaches CommonUtils.shouldShowPopup.
		boolean checkResult = false;

		// ポップアップのスキップ判断
		boolean isSkipPopup = siManager.isSkipPopup();
		if (isSkipPopup) {
			return checkResult;
		}
		if (siManager.isNoDisplayRegisterPopup()) {
			return checkResult;
		}

		// 電話番号登録済判断
		String phoneNumber = siManager.getUserPhoneNumber();
		String idCode = siManager.getIdCode();
		String telAuthId = siManager.getTelAuthId();
		boolean isRegistered = CommonUtils.isRegisteredPhoneNumber(phoneNumber, idCode, telAuthId);
		if (isRegistered) {
			return checkResult;
		}

		// 女性の場合はすり抜け
		if (isFemale()) {
			return checkResult;
		}

		// ポップアップ表示判定
		checkResult = CommonUtils.shouldShowPopup();
		LogUtil.i(TAG_NAME, "checkResult="+String.valueOf(checkResult));

		return checkResult;
	}

	/**
	 * 通知なし設定ダイアログ表示条件充足判断
	 */
	protected boolean isSatisfyRequirementsOfPromptDialogNonNotification() {
		// True only if popups are not skipped, the number is registered, number notification is
		// on, the register prompt is not due and the user has not asked to hide this prompt.
		boolean result = false;

		// ポップアップのスキップ判断
		boolean isSkipPopup = siManager.isSkipPopup();
		if (isSkipPopup) {
			return result;
		}

		// 電話番号登録済判断
		String phoneNumber = siManager.getUserPhoneNumber();
		String idCode = siManager.getIdCode();
		String telAuthId = siManager.getTelAuthId();
		boolean isRegistered = CommonUtils.isRegisteredPhoneNumber(phoneNumber, idCode, telAuthId);
		if (!isRegistered) {
			return result;
		}

		// 通知設定なし判断
		if (!siManager.isNotifyPhoneNumber()) {
			return result;
		}

		// 電話番号未登録ダイアログ表示条件充足の場合はここで終了
		if (isSatisfyRequirementsOfPromptDialogRegister()) {
			return result;
		}

		// もう一度聞かないか否か
		if (siManager.isNoDisplayNonNotificationPopup()) {
			return result;
		}

		result = true;

		return result;
	}

	/**
	 * ウォークスルー表示
	 */
	protected void shoWwalkThroughDialog() {
		Intent intent = new Intent(getActivity(), TutorialDialogActivity.class);
		startActivity(intent);
	}

	/**
	 * 電話番号登録を促すダイアログを表示
	 */
	protected void showRegisterPromptDialog() {
		// ダイアログ生成
		AppDialogFragment dialog = AppDialogFragment.newInstance(this);
		// Not cancelable, so the user must answer through the dialog's buttons; pressing OK leads
		// to appDialog_onClickOK.
		dialog.setCancelable(false);
		dialog.show(getActivity().getFragmentManager(), TAG_NAME);
	}

	/**
	 * 通知なしを促すダイアログを表示
	 */
	protected void showNonNotificationPromptDialog() {
		// ダイアログ生成
		AppDialogNonNotificationFragment dialog = new AppDialogNonNotificationFragment();
		dialog.setCancelable(false);
		dialog.show(getActivity().getFragmentManager(), TAG_NAME);
	}

	/**
	 * 電話番号登録画面へ遷移
	 */
	protected void moveToPhoneNumberResiterActivity() {
		Intent intent = new Intent(getActivity().getApplicationContext(), SettingsPhoneNumberActivity.class);
		// The extra's key is the enum constant's name, so the registration screen must read it
		// under that same string.
		intent.putExtra(AppConst.IntentKey.SHOW_BACK_BUTTON.name(), true);
		startActivity(intent);
	}

	/* (非 Javadoc)
	 * @see jp.garvafen.keypad.corneractivity.AppDialogFragment.OnMenuEvents#appDialog_onClickOK()
	 */
	@Override
	public void appDialog_onClickOK() {
		// OK on the register prompt opens the same phone number screen that an unregistered tap
		// opens.
		moveToPhoneNumberResiterActivity();
	}
}
