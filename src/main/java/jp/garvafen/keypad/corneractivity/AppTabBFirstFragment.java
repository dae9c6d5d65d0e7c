/*
 * Shows the program list read from the database in kana order, and rebuilds it whenever an
 * UpdateDbEvent arrives through EventBus. The first view creation of an instance can show a prompt
 * to register. A non-female user's first launch shows the walkthrough dialog once. A paid-type
 * icon is chosen from the stored paid type. Registration with EventBus is made at the end of
 * onCreateView and undone in onDestroyView, so it follows the view's lifecycle rather than the
 * fragment's.
 */
package jp.garvafen.keypad.corneractivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.keypad.AppConst;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.common.events.UpdateDbEvent;

public class AppTabBFirstFragment extends BaseFragment {

    public static final String TAG_NAME = "AppTabBFirstFragment";

    //---------------------------------------------
    // member
    //---------------------------------------------
    private ListView listView;
    private AppConst.UserPaidType paidType;

    // リスト項目の初回描画制御
    private boolean isFirstVisit = true;

    //---------------------------------------------
    // createView
    //---------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.app_tab_b_first_screen, container, false);

        LogUtil.i(TAG_NAME, "onCreateView");

        listView = (ListView) view.findViewById(R.id.listView);

        // データベースから項目を引いて表示する（カナ）
        showItems(listView, TableDao.SortType.KANA);

        // リストクリック時の処理
        setOnItemClickListener(listView);

        // Single choice mode lets the list keep one row marked as selected after a tap.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // 登録を促すダイアログの表示（初回表示時のみ）
        if (isFirstVisit && isSatisfyRequirementsOfPromptDialogRegister()) {
            // The prompt needs both this being the first view of the instance and the requirements
            // checked in isSatisfyRequirementsOfPromptDialogRegister.
            showRegisterPromptDialog();
        }

        //チュートリアル表示回数更新
        if (!isFemale() && siManager.isFirstLaunch()) {
            // The stored flag is cleared before the dialog is shown, so the walkthrough appears at
            // most once, even if this view is recreated.
            siManager.setIsFirstLaunch(false);
            shoWwalkThroughDialog();
        }

        //********↓↓↓********電話番号・プリペイド判定用処理********↓↓↓********
        // レイアウトに配置した画像を取得
        ImageView imageViewPaidType = (ImageView)view.findViewById(R.id.imageViewPaidTypeB);

        //女性の場合、画像非表示
        if (isFemale()) {
            // INVISIBLE hides the icon but keeps its space in the layout, so the surrounding views
            // do not shift.
            imageViewPaidType.setVisibility(View.INVISIBLE);
        } else {
            imageViewPaidType.setVisibility(View.VISIBLE);
            // 電話番号型で呼び出しを行った場合は画像を差し替え
            if (siManager.getUserPaidType() == AppConst.UserPaidType.Tel) {
                // Only Tel and Prepaid swap the image. Any other paid type keeps whatever image
                // the layout declares.
                imageViewPaidType.setImageResource(R.drawable.m08_icon_phonenumber);
            }
            // プリペイド型で呼び出しを行った場合は画像を差し替え
            if (siManager.getUserPaidType() == AppConst.UserPaidType.Prepaid) {
                imageViewPaidType.setImageResource(R.drawable.m08_icon_prepaid);
            }
        }
        //********↑↑↑********電話番号・プリペイド判定用処理********↑↑↑********

        isFirstVisit = false;

        // EventBus
        EventBus.getDefault().register(this);

        return view;
    }

    //---------------------------------------------
    // onResume
    //---------------------------------------------
    @Override
    public void onResume() {
        LogUtil.i(TAG_NAME, "onResume");
        // 背景再描画
        getActivity().getWindow().getDecorView().findViewById(android.R.id.content).invalidate();
        super.onResume();
    }

    //===================================================================
    // 以下、非ライフサイクル関連
    //===================================================================
    /**
     * [TEST] リストに項目を表示する
     * */
    void showTestItems(ListView listView) {
        // Builds a fixed list instead of querying the whole table. The list holds a separator,
        // program 3, the same separator again and then program 4. findById results are added
        // without null checks.
        final TableMaleDao dao = new TableMaleDao(mActivity.getApplicationContext());
        final ArrayList<TableItem> items = new ArrayList<TableItem>();
        TableItem anItem;

        // IDを指定して、データベースからデータを取得
        TableItem sep = new TableItem();
        sep.setSeparator(true);
        sep.setProgramName("### separator (test) ###");
        items.add(sep);
        anItem = dao.findById(3);
        items.add(anItem);
        // The same separator object is added twice, so both rows share one TableItem instance.
        items.add(sep);
        anItem = dao.findById(4);
        items.add(anItem);

        // データベースから取得したデータをリストビューに設定する
        final TableAdapter userAdapter = new TableAdapter(mActivity.getApplicationContext(), 0, items);

        // 女性の場合は色を変える
        if (isFemale()) {
            userAdapter.setFemaleFlag(true);
        }
        listView.setAdapter(userAdapter);
    }

    //---------------------------------------------
    // 性別判定
    //---------------------------------------------
    @Override
    protected boolean isFemale() {
        final AppConst.UserGenderFlag gender = siManager.getUserGenderFlag();
        LogUtil.i(TAG_NAME, "gender=" + gender.toString());
        // This override treats Cust as female as well. Customer users therefore get the female
        // colors, skip the walkthrough and have the paid-type icon hidden.
        return (gender == AppConst.UserGenderFlag.Female || gender == AppConst.UserGenderFlag.Cust);
    }

    //---------------------------------------------
    // ユーザーデータリストを更新する
    //---------------------------------------------
    public void onEventMainThread(UpdateDbEvent event) {
        // greenrobot EventBus delivers onEventMainThread handlers on the main thread, so the
        // adapter can be replaced here directly.
        showItems(listView, TableDao.SortType.KANA);
    }

    //---------------------------------------------
    // onDestroyView
    //---------------------------------------------
    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
}
