/*
 * Shows the program list read from the database in area order, with the same item click handling
 * as the other list tabs. The list is rebuilt whenever an UpdateDbEvent arrives through EventBus,
 * which is registered in onCreateView and unregistered in onDestroyView. A paid-type icon is shown
 * only for users for whom isFemale is false.
 */
package jp.garvafen.keypad.corneractivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import jp.garvafen.keypad.AppConst;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.common.events.UpdateDbEvent;

public class AppTabCFirstFragment extends BaseFragment {
    
    private ListView listView;
    private AppConst.UserPaidType paidType;

    //---------------------------------------------
    // createView
    //---------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.app_tab_c_first_screen, container, false);

        listView = (ListView) view.findViewById(R.id.listView);

        // データベースから項目を引いて表示する（エリア）
        showItems(listView, TableDao.SortType.AREA);

        // リストクリック時の処理
        setOnItemClickListener(listView);

        //********↓↓↓********電話番号・プリペイド判定用処理********↓↓↓********
        // レイアウトに配置した画像を取得
        ImageView imageViewPaidType = (ImageView)view.findViewById(R.id.imageViewPaidTypeC);

        //女性の場合、画像非表示
        if (isFemale()) {
            // INVISIBLE keeps the icon's layout space, so the list position is the same for every
            // user.
            imageViewPaidType.setVisibility(View.INVISIBLE);
        } else {
            imageViewPaidType.setVisibility(View.VISIBLE);
            // 電話番号型で呼び出しを行った場合は画像を差し替え
            if (siManager.getUserPaidType() == AppConst.UserPaidType.Tel) {
                // Only the Tel and Prepaid types swap the image. Other types keep the layout's
                // default.
                imageViewPaidType.setImageResource(R.drawable.m08_icon_phonenumber);
            }
            // プリペイド型で呼び出しを行った場合は画像を差し替え
            if (siManager.getUserPaidType() == AppConst.UserPaidType.Prepaid) {
                imageViewPaidType.setImageResource(R.drawable.m08_icon_prepaid);
            }
        }
        //********↑↑↑********電話番号・プリペイド判定用処理********↑↑↑********

        // 背景再描画
        getActivity().getWindow().getDecorView().findViewById(android.R.id.content).invalidate();

        // EventBus
        EventBus.getDefault().register(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
    
    // ユーザーデータリストを更新する
    public void onEventMainThread(UpdateDbEvent event) {
        // The list is rebuilt with the same AREA sort as onCreateView, so an update never changes
        // the order type.
        showItems(listView, TableDao.SortType.AREA);
    }

}
