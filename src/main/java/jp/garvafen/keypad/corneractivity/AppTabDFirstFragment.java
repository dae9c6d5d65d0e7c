/*
 * Shows the call history tab in either a one-row or a two-row list, chosen by a stored setting. In
 * two-row mode, tapping an entry places a call at once through these steps: check the microphone
 * permission, redirect unregistered female users, and map the entry's stored gender to a flag and
 * a program DAO. It then updates the history entry, gets an extension for the program's CTI id and
 * starts the extension timer. The header and paid-type icon are styled by user type, with customer
 * checked first, then female, then everyone else.
 */
package jp.garvafen.keypad.corneractivity;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.garvafen.keypad.AppConst;
import jp.garvafen.keypad.CommonUtils;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.originalview.OutlinedTextView;

public class AppTabDFirstFragment extends BaseFragment {

    ListView listView;

    //---------------------------------------------
    // createView
    //---------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.app_tab_d_first_screen, container, false);

        //********↓↓↓********電話番号・プリペイド判定用処理********↓↓↓********
        // レイアウトに配置した画像を取得
        ImageView imageViewPaidType = (ImageView)view.findViewById(R.id.imageViewPaidTypeD);
        //********↑↑↑********電話番号・プリペイド判定用処理********↑↑↑********

        listView = (ListView) view.findViewById(R.id.listView);
        // When the adapter has no rows, the empty view is shown in place of the list.
        listView.setEmptyView(view.findViewById(R.id.emptyView));

        // 2行表示|1行表示
        if (siManager.isCallHistory2Rows()) {
            // 2行
            // データベースから項目を引いて表示する（電話発信履歴）
            showItems2Rows(listView);

            // リストクリック時の処理
            setOnItemClickListener2Rows(listView);

        } else {
            // 1行
            // データベースから項目を引いて表示する（電話発信履歴）
            showItems(listView, TableDao.SortType.CALLHISTORY);

            // リストクリック時の処理
            setOnItemClickListener(listView);
        }

        // Customer is checked before female, so a user who matches both gets the orange header and
        // not the female background.
        if (isCust()) {
            imageViewPaidType.setVisibility(View.INVISIBLE);//非表示

            //******** アプリ上部背景のオレンジ色変更用******
            // 電話発信履歴タイトル（オレンジ）
            TextView tv = (TextView) view.findViewById(R.id.listviewHead);
            // 背景をオレンジ色に変更
            tv.setBackgroundResource(R.drawable.c01_bg_orange);
            ((OutlinedTextView) view.findViewById(R.id.listviewHead)).setStrokeEnabled(false);
        } else if (isFemale()) {
            //女性の場合、画像非表示
            imageViewPaidType.setVisibility(View.INVISIBLE);//非表示

            //背景の変更
            // 電話発信履歴タイトル
            TextView tv = (TextView) view.findViewById(R.id.listviewHead);
            // 背景を女性用に変更
            tv.setBackgroundResource(R.drawable.f01_bg_famale);

        }else {
            imageViewPaidType.setVisibility(View.VISIBLE);
            // 電話番号型で呼び出しを行った場合は画像を差し替え
            if (siManager.getUserPaidType() == AppConst.UserPaidType.Tel) {
                imageViewPaidType.setImageResource(R.drawable.m08_icon_phonenumber);
            }
            // プリペイド型で呼び出しを行った場合は画像を差し替え
            if (siManager.getUserPaidType() == AppConst.UserPaidType.Prepaid) {
                imageViewPaidType.setImageResource(R.drawable.m08_icon_prepaid);
            }

            // 電話発信履歴タイトル
            ((OutlinedTextView) view.findViewById(R.id.listviewHead)).setStrokeEnabled(false);
        }

        // Forces a redraw of the content view after the header backgrounds have changed.
        getActivity().getWindow().getDecorView().findViewById(android.R.id.content).invalidate();

        return view;
    }

    /**
     * リストを描画しなおす
     */
    public void reloadItemList() {
        // 2行表示|1行表示
        if (siManager.isCallHistory2Rows()) {
            // 2行
            // データベースから項目を引いて表示する（電話発信履歴）
            showItems2Rows(listView);
        } else {
            // 1行
            // データベースから項目を引いて表示する（電話発信履歴）
            showItems(listView, TableDao.SortType.CALLHISTORY);
        }
    }

    /**
     * [2] リストに項目を表示する（電話発信履歴）
     * @param listView ListViewインスタンス
     */
    protected void showItems2Rows(ListView listView) {
        // データベースから取得したデータをリストビューに設定する
        final ArrayList<CallHistoryItem> items = (ArrayList<CallHistoryItem>) CallHistoryDao.findAllItems(mActivity.getApplicationContext(), 20);
        // The cast requires findAllItems to return an ArrayList instance. Any other List type
        // would throw a ClassCastException here.
        final TableAdapter2Rows userAdapter = new TableAdapter2Rows(mActivity.getApplicationContext(), 0, items);

        // 女性の場合は色を変える
        if (isFemale()) {
            userAdapter.setFemaleFlag(true);
        }

        // 性別フラグを設定する
        userAdapter.setGenderFlag(siManager.getUserGenderFlag());

        listView.setAdapter(userAdapter);
    }

    /**
     * リストビューの項目クリック時の処理を設定する（2行表示用）
     */
    protected void setOnItemClickListener2Rows(final ListView listViews) {
        // The list is stored in mListView from BaseFragment, so code there can reach the same
        // list.
        mListView = listViews;
        // 各項目をタッチしたときの処理を設定する
        listViews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // アプリがマイク権限を許可していない場合は、
                // 処理を中断しToast表示
                if(!CommonUtils.isAuthedPermission(mActivity, Manifest.permission.RECORD_AUDIO)){
                    // The permission check comes first, so a denied microphone changes nothing,
                    // neither the list state nor the history.
                    Toast.makeText(mActivity, R.string.not_auth_mic, Toast.LENGTH_LONG).show();
                }
                else {
                    // アプリがRecord許可
                    // 即発信
                    final ListView listView = (ListView) parent;
                    // Rows are CallHistoryItem objects because showItems2Rows builds the adapter
                    // from CallHistoryDao results.
                    final CallHistoryItem item = (CallHistoryItem) listView.getItemAtPosition(position);

                    // preparation
                    final String phoneNumber = siManager.getUserPhoneNumber();
                    final String idCode = siManager.getIdCode();
                    final String telAuthId = siManager.getTelAuthId();
                    final AppConst.UserPaidType paidType = siManager.getUserPaidType();

                    // 女性会員・未認証状態は電話番号登録画面へ移動する
                    if (isFemale() && !CommonUtils.isRegisteredPhoneNumber(phoneNumber, idCode, telAuthId)) {
                        moveToPhoneNumberResiterActivity();
                        return;
                    }

                    // 電話をかけるため、リストを一時的に無効にする
                    listView.setEnabled(false);

                    // ★★★
                    // 性別フラグ・可能ならカスタマーフラグ
                    final long genderId = item.getGender();
                    final AppConst.UserGenderFlag genderFlag;
                    // The mapping is CUST to Cust and FEMALE to Female. Any other stored value,
                    // including unknown ones, maps to Male.
                    if (genderId == CallHistoryDao.Gender.CUST) {
                        genderFlag = AppConst.UserGenderFlag.Cust;  // Cust user
                    } else if (genderId == CallHistoryDao.Gender.FEMALE){
                        genderFlag = AppConst.UserGenderFlag.Female; // Female
                    } else{
                        genderFlag = AppConst.UserGenderFlag.Male;  // Male
                    }
                    // The history entry is updated before dialing, so it is updated even when
                    // getting the extension fails.
                    CallHistoryDao.updateById(mActivity.getApplicationContext(), item.getProgramId(), genderFlag);

                    // ★★★
                    // 性別に応じたDAOからプログラム情報を取得する
                    final TableDao dao;
                    // The DAO is picked with the same mapping. For example, an entry stored as
                    // FEMALE reads its program from TableFemaleDao.
                    if (genderId == CallHistoryDao.Gender.CUST) {
                        dao = new TableCustDao(mActivity.getApplicationContext()); // Cust user
                    } else if (genderId == CallHistoryDao.Gender.FEMALE){
                        dao = new TableFemaleDao(mActivity.getApplicationContext());  // Female
                    } else{
                        dao = new TableMaleDao(mActivity.getApplicationContext());  // Male
                    }
                    final TableItem tItem = dao.findById(item.getProgramId());
                    // The program id must still exist in the chosen table, because tItem is used
                    // without a null check.
                    final String cti = tItem.getCtiId();

                    // ★★★
                    // 転送先である電話番号を設定する（通知設定項目）
                    boolean isFemale = isFemale();
                    String phoneNumber2 = CommonUtils.getValidRegisteredUserPhoneNumber(siManager);
                    // With notification turned off, an empty string is passed in place of the
                    // user's registered number.
                    if (!siManager.isNotifyPhoneNumber()) {
                        phoneNumber2 = "";
                    }

                    // 内線番号を取得する
                    final String exten = CommonUtils.getExtenFromCti(cti, phoneNumber2, genderFlag, idCode, paidType);

                    // 発信
                    if (exten == null || exten.equals("")) {
                        // 発信失敗
                        listView.setEnabled(true);
                    } else {
                        // 発信成功
                        // Toast表示（○○に発信しています）
                        final String text = tItem.getProgramName() + "に発信しています";
                        Toast.makeText(mActivity.getApplicationContext(), text, Toast.LENGTH_SHORT).show();

                        // The extension is handed to the activity's timer with the "programCall"
                        // tag, and the call starts from there.
                        mActivity.startExtenTimer(exten, "programCall");

                        // 通話中ステータスに変更する
                        mIsCalling = true;

                        // リストを再描画する
                        reloadItemList();
                    }
                }
            }
        });
    }
}
