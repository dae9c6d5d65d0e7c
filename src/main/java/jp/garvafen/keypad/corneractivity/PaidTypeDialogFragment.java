/*
 * Shows a full-screen, untitled dialog with a caution image and passes a chosen paid type to a
 * listener when the positive button is pressed. newInstance stores the listener and the chosen
 * type in the argument bundle, and onCreateDialog reads them back, so the fragment has to be built
 * through newInstance for getArguments to hold them. The image depends on the paid type stored in
 * SettingsInfoManager, not on the chosen one. The close and negative buttons only dismiss.
 */
package jp.garvafen.keypad.corneractivity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.Serializable;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.keypad.AppConst;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.SettingsInfoManager;

public class PaidTypeDialogFragment extends DialogFragment {

	private AppConst.UserPaidType choisePaidType;
	private OnMenuEvents menuEvents; 
	private static final String TAG_NAME = "PaidTypeDialogFragment";
	/**
	 * Filled lazily in onCreateDialog and reused if the dialog is rebuilt.
	 */
	SettingsInfoManager siManager = null;


    /**
     * Extends Serializable so an implementation can travel in the argument bundle.
     */
    public interface OnMenuEvents extends Serializable {
        public void paidTypeDialog_onClickOK(AppConst.UserPaidType choisePaidType);
    }

    /**
     * ダイアログフラグメント生成メソッド
     *
     * @return ダイアログフラグメント
     */
	public static PaidTypeDialogFragment newInstance(OnMenuEvents eventListener, 
			AppConst.UserPaidType choisePaidType) {
		//bundleデータ生成
		PaidTypeDialogFragment frag = new PaidTypeDialogFragment();
		Bundle args = new Bundle();
		// These keys must match the ones read back in onCreateDialog.
		args.putSerializable("eventListener", eventListener);
		args.putSerializable("choisePaidType", choisePaidType);
		//bundle設定
		frag.setArguments(args);
		return frag;
	}

    /* 
     * ダイアログを生成する
     */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		//引数の取得
		//イベントリスナー
		Serializable sarrizable_eventListener = getArguments().getSerializable("eventListener");
		LogUtil.i(TAG_NAME, "eventListener=" + sarrizable_eventListener);
		// A missing or wrong-typed listener leaves menuEvents null, so the positive button then
		// just dismisses.
		if (sarrizable_eventListener != null && sarrizable_eventListener instanceof OnMenuEvents) {
			this.menuEvents = (OnMenuEvents)sarrizable_eventListener;
		}
		
		Serializable sarrizable_choisePaidType = getArguments().getSerializable("choisePaidType");
		LogUtil.i(TAG_NAME, "choisePaidType=" + sarrizable_choisePaidType);
		if (sarrizable_choisePaidType != null && sarrizable_choisePaidType instanceof AppConst.UserPaidType) {
			this.choisePaidType = (AppConst.UserPaidType)sarrizable_choisePaidType;
		}
		
		if(siManager == null) {
			siManager = SettingsInfoManager.sharedManager(getActivity());
		}
		
		final Dialog dialog = new Dialog(getActivity());
		// Window features must be requested before setContentView adds content, otherwise Android
		// throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.paid_type_dialog_custom);
		
		ImageView message = (ImageView) dialog.findViewById(R.id.message);
		
        // A stored Tel type shows the prepaid caution and Prepaid shows the phone number caution;
        // any other value keeps the layout's default image.
        if (siManager.getUserPaidType() == AppConst.UserPaidType.Tel) {
        	message.setImageResource(R.drawable.m10_3_caution_prepaid);
		} else if (siManager.getUserPaidType() == AppConst.UserPaidType.Prepaid) {
		    message.setImageResource(R.drawable.m10_3_caution_phonenumber);
		}

        // The transparent background lets only the custom layout's own graphics show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a listener the choice is dropped and the dialog simply closes.
				if (menuEvents == null) {
					dismiss();
				} else {
					menuEvents.paidTypeDialog_onClickOK(choisePaidType);
					dismiss();
				}
			}
		});
        
        dialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				dismiss();
			}
        });
        
        dialog.findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				dismiss();
			}
        });

		return dialog;
	}

	/**
	 * true selects the phone number caution and false the prepaid one.
	 */
	void isTelOrPrepaid(ImageButton message, boolean is_tel_or_prepaid) {
		if (is_tel_or_prepaid) {
			message.setImageResource(R.drawable.m10_3_caution_phonenumber);
		} else {
			message.setImageResource(R.drawable.m10_3_caution_prepaid);
		}
	}
}
