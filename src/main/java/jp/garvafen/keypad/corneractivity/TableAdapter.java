/*
 * Binds TableItem rows to a pinned-section list with three row kinds: program-separator, heading
 * and normal. getItemViewType picks the kind from the item's flags, checking the program-separator
 * flag first. isEnabled makes both separator kinds unselectable, and isItemViewTypePinned pins
 * only heading rows. getView reuses convertView through a tag holder per kind and picks the
 * normal-row layout and heading style from the gender flag. setGenderFlag must run before any
 * heading row is drawn, since switching on a null enum throws NullPointerException.
 */
package jp.garvafen.keypad.corneractivity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.garvafen.keypad.AppConst;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.originalview.OutlinedTextView;
import jp.garvafen.keypad.originalview.PinnedSectionListView;

/**
 * <p>アドレス帳、各種テーブルの行の表示クラス</p>
 */
public class TableAdapter extends ArrayAdapter<TableItem> implements PinnedSectionListView.PinnedSectionListAdapter
{
    private LayoutInflater inflater;
    /**
     * Only blanks the app-name text on normal rows; layouts and heading colours follow genderFlag
     * instead.
     */
    private boolean isFemale = false;
    private AppConst.UserGenderFlag genderFlag;
    private AppConst.UserPaidType PaidType;

    // constructor - 引数分はスーパークラスに
    public TableAdapter(Context context, int id, ArrayList<TableItem> tableData)
    {
        super(context, id, tableData);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Female判定フラグを設定する。
     *
     * @param f 設定する値
     */
    public void setFemaleFlag(boolean f)
    {
        isFemale = f;
    }

    // ************************** 顧客区分設定・取得
    // 顧客区分 Cust / Male / Female
    public void setGenderFlag(AppConst.UserGenderFlag f) { genderFlag = f; }

    /**
     * 有料化属性設定・取得
     * AppConst.UserPaidType Charge / Free
     *
     * @param t 属性
     */
    public void setPaidType(AppConst.UserPaidType t) { PaidType = t; }

    // ViewTypeや、ピン表示のOn/Offのためのロジック(ここから)
    // separator(見出し)行が選択されないための処理
    @Override
    public boolean isEnabled(int position) {
        // Uses getItemViewType, so its precedence applies here too: an item flagged both ways
        // counts as PgmSeparator and is still disabled.
        if (getItemViewType(position) == ViewTypes.Separator.ordinal()) {
            return false;
        } else if (getItemViewType(position) == ViewTypes.PgmSeparator.ordinal()) {
            return false;
        }
        return super.isEnabled(position);
    }

    @Override
    public int getItemViewType(int position) {
        TableItem item = getItem(position);
        if (item.isPgmSeparator()) {
            // Enum ordinals serve as view type ids, so they stay within 0 to getViewTypeCount()-1
            // as ListView requires. Adding a ViewTypes value raises the count automatically.
            return ViewTypes.PgmSeparator.ordinal();
        } else if (item.isSeparator()) {
            return ViewTypes.Separator.ordinal();
        } else {
            return ViewTypes.Normal.ordinal();
        }
    }

    @Override
    public int getViewTypeCount() {
        return ViewTypes.values().length;
    }
    // ViewTypeや、ピン表示のOn/Offのためのロジック(ここまで)

    // ************************** メインロジックのViewの作成ロジック　とりあえず以下の仕様で実装
    //     ・xmlのレイアウトで定義し、JAVA側からロジックを直接指定していく
    //     ・その際にレイアウトクラスから使用したい中身を切り分けて使用する
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TableItem item = getItem(position);
        // 通常の行の場合
        if (getItemViewType(position) == ViewTypes.Normal.ordinal()) {
            ViewHolder holder;
            // ListView hands back only views of the same view type, so the tag cast in the else
            // branch matches the ViewHolder created here.
            if (convertView == null) {
                // 新規にViewを生成する場合のみ、テンプレートViewをロードしてくる
                if (genderFlag == AppConst.UserGenderFlag.Cust) {        // 顧客モード
                    convertView = inflater.inflate(R.layout.tab_list_item_normal_female, parent, false);
                } else if (genderFlag == AppConst.UserGenderFlag.Female) {
                    convertView = inflater.inflate(R.layout.tab_list_item_normal_female, parent, false);
                } else {                                        // それ以外は全て男の青背景扱い
                    convertView = inflater.inflate(R.layout.tab_list_item_normal, parent, false);
                }
                holder = new ViewHolder();
                // 変更対象になるViewを指定する
                holder.viewName = (TextView) convertView.findViewById(R.id.textViewName);
                holder.viewTel = (TextView) convertView.findViewById(R.id.textViewTel);
                holder.viewId = (TextView) convertView.findViewById(R.id.textViewId);

                convertView.setTag(holder);

            } else {
                // 既存のビュー構成は前に使用したものを流用する
                holder = (ViewHolder) convertView.getTag();
            }
            // 以下の記述でXMLのViewの表示を動的に変更する事が出来る
            holder.viewName.setText(item.getProgramName());
            // The second text view receives the keypad app name from the item.
            holder.viewTel.setText(item.getKeypadAppName());
            // 表示制御：Femaleの場合はアプリ名を表示しない
            if (isFemale) {
                // Runs on every bind after the name is set, so recycled rows never keep an earlier
                // app name while isFemale is true.
                holder.viewTel.setText("");
            }
            holder.viewId.setText(String.valueOf(item.getProgramId()));
        }
        // 見出し行の場合(色指定用にセパレータクラスを分けて定義)
        else if (getItemViewType(position) == ViewTypes.Separator.ordinal())
        {
            ViewHolderSeparator holderSeparator;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tab_list_item_separator, parent, false);
                holderSeparator = new ViewHolderSeparator();
                holderSeparator.viewName = (TextView) convertView.findViewById(R.id.textViewName);
                // Background and stroke are applied only when the view is first inflated, so a
                // recycled heading keeps the style of the gender flag in force then. The casts
                // assume textViewName in the separator layout is an OutlinedTextView.
                switch (genderFlag) {
                case Cust:
                    holderSeparator.viewName.setBackgroundResource(R.drawable.c01_bg_orange);
                    ((OutlinedTextView) holderSeparator.viewName).setStrokeEnabled(false);
                    break;
                case Female:
                    holderSeparator.viewName.setBackgroundResource(R.drawable.f01_bg_famale);
                    break;
                // Male falls here: no background change and stroke off. Cust also turns the stroke
                // off, while Female keeps it.
                default:
                    ((OutlinedTextView) holderSeparator.viewName).setStrokeEnabled(false);
                }
                convertView.setTag(holderSeparator);
            } else{
                holderSeparator = (ViewHolderSeparator)convertView.getTag();
            }
            holderSeparator.viewName.setText(item.getProgramName());
        }
        // 番組区切り行の場合(履歴ベースでの複数番組表示のための区切り行用)
        else
        {
            ViewHolderSeparator holderSeparator;
            if (convertView == null) {
                // Program-separator rows use one layout whatever the gender flag is.
                convertView = inflater.inflate(R.layout.tab_list_item_pgm_separator, parent, false);
                holderSeparator = new ViewHolderSeparator();
                holderSeparator.viewName = (TextView) convertView.findViewById(R.id.textViewName);
                convertView.setTag(holderSeparator);
            } else{
                holderSeparator = (ViewHolderSeparator)convertView.getTag();
            }
            holderSeparator.viewName.setText(item.getProgramName());
        }
        return convertView;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only heading rows stick to the top while scrolling; program-separator rows scroll away
        // like normal rows.
        return viewType == ViewTypes.Separator.ordinal();
    }

    // 通常行と見出し行のViewTypeの定数定義
    // 見出し行はピン表示の対象なので注意！！
    enum ViewTypes {
        /**
         * Declaration order fixes the ordinals used as view type ids and by isItemViewTypePinned.
         */
        Normal,
        Separator,
        PgmSeparator
    }

    // 変更対象となるViewを持つメンバ変数の定義場所
    static class ViewHolder {
        TextView viewName;
        TextView viewTel;
        TextView viewId;
    }

    // 変更対象となるViewを持つメンバ変数の定義場所(セパレータ用)
    static class ViewHolderSeparator {
        TextView viewName;
    }
}
