/*
 * Shows a full-screen, title-less dialog with a message, an OK button and a close button, and
 * forwards taps to a listener. newInstance stores the listener, comment and url in the argument
 * Bundle, and onCreateDialog reads them back, so the fragment can be rebuilt from its arguments
 * alone. This is why OnMenuEvents extends Serializable. With no listener, either button just
 * dismisses the dialog; with one, the listener receives the url and dismissing is left to it.
 */
package jp.garvafen.keypad.corneractivity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.Serializable;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.keypad.R;

/**
 * 着信拒否設定時に表示するフラグメント
 *
 */
public class RejectDialogFragment extends DialogFragment
{
    // 定数
    private final static String TAG_NAME = "RejectDialogFragment";

    // callback用のクラス(インターフェースによる操作)
    private OnMenuEvents menuEvents;

    // インスタンス生成用のstaticメソッド
    public static RejectDialogFragment newInstance(OnMenuEvents listener, String comment, String url)
    {
        RejectDialogFragment frag = new RejectDialogFragment();

        Bundle args = new Bundle();
        // The listener travels in the arguments rather than a field, so it survives fragment
        // recreation; a null listener is stored too and is ignored later.
        args.putSerializable("eventListener", listener);
        // Absent keys make getString return null later: the message then shows as empty text and
        // both callbacks receive a null url.
        if (comment != null) {
            args.putString("comment", comment);
        }

        if (url != null) {
            args.putString("url", url);
        }

        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String comment = getArguments().getString("comment");
        String url = getArguments().getString("url");
        Object obj = getArguments().getSerializable("eventListener");
        LogUtil.i(TAG_NAME, "eventListener=" + obj);
        // The instanceof test already rejects null. Any other object leaves menuEvents null, so
        // both buttons only dismiss.
        if ((obj != null) && (obj instanceof OnMenuEvents)) {
            menuEvents = (OnMenuEvents) obj;
        }
        // 各種dialog設定
        final Dialog dialog = new Dialog(getActivity());                 // LayoutInflaterを使用せずにビューを生成
        // requestFeature must run before setContentView; calling it after content is added throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);      // タイトルバーの無効化
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.reject_dialog_fragment);      // レイアウトxmlをセットしてViewを生成
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                                                         // dialogの背景（枠組み）を透明にする

        // レイアウトとの関連付け
        TextView CommentTextView = (TextView) dialog.findViewById(R.id.message);
        Button PositiveButton  = (Button) dialog.findViewById(R.id.positive_button);
        ImageButton CloseButton = (ImageButton) dialog.findViewById(R.id.close_button);

        // テキスト設定
        CommentTextView.setText(comment);

        // ******************************************* アクションメソッド
        // 「OK」ボタン
        PositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // When a listener exists, the dialog is not dismissed here, so the listener has to
                // close it.
                if (RejectDialogFragment.this.menuEvents == null) {
                    RejectDialogFragment.this.dismiss();
                } else {
                    // url is the local read once from the arguments in onCreateDialog and captured
                    // by this listener.
                    RejectDialogFragment.this.menuEvents.rejectDialog_onClickOK(url);
                }
            }
        });
        // 「CANCEL」ボタン
        CloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (RejectDialogFragment.this.menuEvents == null) {
                    RejectDialogFragment.this.dismiss();
                } else {
                    RejectDialogFragment.this.menuEvents.rejectDialog_onClickCancel(url);
                }
            }
        });
        return dialog;
    }

    // コールバック用i/f
    public static interface OnMenuEvents extends Serializable
    {
        /**
         * Both callbacks receive the url given to newInstance, which may be null. Implementations
         * must be serializable because the instance is placed in the argument Bundle.
         */
        void rejectDialog_onClickOK(String url);
        void rejectDialog_onClickCancel(String url);
    }

}
