/*
 * Binds CallHistoryItem rows to a list. For each call it shows the program name and keypad app
 * name, looked up in the table DAO that matches the item's gender, plus the program id and call
 * time. The three DAOs are created on the first getView from the adapter's context and reused
 * afterwards. getItemViewType reports every position as Normal, so each row is drawn with the
 * two-row layout and stays enabled.
 */
package jp.garvafen.keypad.corneractivity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import jp.garvafen.keypad.AppConst;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.originalview.OutlinedTextView;

/**
 * <p>通話履歴ベースの各種テーブルの行の表示クラス</p>
 */
public class TableAdapter2Rows extends ArrayAdapter<CallHistoryItem>
{
    /**
     * Two values, so getViewTypeCount reports 2 even though getItemViewType returns Normal for
     * every row.
     */
    enum ViewTypes { Normal, Separator }
    private LayoutInflater inflater;
    private boolean isFemale = false;
    private AppConst.UserGenderFlag genderFlag;
    /**
     * Null until the first getView. All three DAOs are assigned together there, so checking
     * daoMale alone covers them.
     */
    private TableMaleDao daoMale = null;
    private TableFemaleDao daoFemale = null;
    private TableCustDao daoCust = null;

    // 変更対象となるViewを持つメンバ変数の定義場所
    static class ViewHolder {
        TextView viewName;
        TextView viewTel;
        TextView viewId;
        TextView viewDate;
    }

    // 変更対象となるViewを持つメンバ変数の定義場所(セパレータ用)
    static class ViewHolderSeparator {
        TextView viewName;
    }

    // constructor - 引数分はスーパークラスに
    public TableAdapter2Rows(Context context, int id, ArrayList<CallHistoryItem> tableData)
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

    // ViewTypeや、ピン表示のOn/Offのためのロジック(ここから)
    // separator(見出し)行が選択されないための処理
    @Override
    public boolean isEnabled(int position) {
        if (getItemViewType(position) == ViewTypes.Separator.ordinal()) {
            return false;
        } else {
            return super.isEnabled(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        CallHistoryItem item = getItem(position);
        // Every position maps to Normal, so isEnabled defers to the superclass for all rows.
        return ViewTypes.Normal.ordinal();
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
        CallHistoryItem item = getItem(position);
        // ************************** キーパッドアプリ(Dao)のオブジェクトを作成
        if (daoMale == null) {
            // Built from getContext() on the first bind and reused for every later row.
            daoMale = new TableMaleDao(this.getContext());
            daoFemale = new TableFemaleDao(this.getContext());
            daoCust = new TableCustDao(this.getContext());
        }

        TableItem tItem = null;
        // Any gender other than MALE or FEMALE, including null, is looked up in the customer
        // table.
        if (item.getGender() == CallHistoryDao.Gender.MALE) {
            tItem = daoMale.findById(item.getProgramId());
        } else if (item.getGender() == CallHistoryDao.Gender.FEMALE) {
            tItem = daoFemale.findById(item.getProgramId());
        } else {
            tItem = daoCust.findById(item.getProgramId());
        }

        // 通常の行の場合
        if (getItemViewType(position) == ViewTypes.Normal.ordinal()) {
            ViewHolder holder;
            // Views come back only from the same view type, so the tag cast in the else branch
            // matches this ViewHolder.
            if (convertView == null) {
                // 新規にViewを生成する場合のみ、テンプレートViewをロードしてくる
                convertView = inflater.inflate(R.layout.tab_list_item_normal_2rows, parent, false);
                holder = new ViewHolder();
                // 変更対象になるViewを指定する
                holder.viewName = (TextView) convertView.findViewById(R.id.textViewName);
                holder.viewTel = (TextView) convertView.findViewById(R.id.textViewTel);
                holder.viewId = (TextView) convertView.findViewById(R.id.textViewId);
                holder.viewDate = (TextView) convertView.findViewById(R.id.textViewDate);

                convertView.setTag(holder);

            } else {
                // 既存のビュー構成は前に使用したものを流用する
                holder = (ViewHolder) convertView.getTag();
            }
            // 以下の記述でXMLのViewの表示を動的に変更する事が出来る
            holder.viewName.setText(tItem.getProgramName());
            // Name and app name come from the looked-up table row, while the id shown is the one
            // stored in the history item.
            holder.viewTel.setText(tItem.getKeypadAppName());
            holder.viewId.setText(String.valueOf(item.getProgramId()));
            // A new formatter is made per bind and uses the device's default locale and time zone.
            // Every field is zero-padded, so minute 5 shows as 05 and hour 9 as 09.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            String date = sdf.format(item.getCreatedAt());
            holder.viewDate.setText(date);

        }
        // 見出し行の場合
        else {
            ViewHolderSeparator holderSeparator;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tab_list_item_separator, parent, false);
                holderSeparator = new ViewHolderSeparator();
                holderSeparator.viewName = (TextView) convertView.findViewById(R.id.textViewName);
                if (isFemale) {
                    holderSeparator.viewName.setBackgroundResource(R.drawable.f01_bg_famale);
                } else {
                    ((OutlinedTextView)holderSeparator.viewName).setStrokeEnabled(false);
                }
                convertView.setTag(holderSeparator);
            } else{
                holderSeparator = (ViewHolderSeparator)convertView.getTag();
            }
            holderSeparator.viewName.setText(tItem.getProgramName());
        }
        return convertView;
    }

}
