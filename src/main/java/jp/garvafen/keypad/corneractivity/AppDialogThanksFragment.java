/*
 * Shows a full-screen, title-less thanks dialog with a single positive button. The listener is
 * passed through the fragment arguments as a Serializable and recovered in onCreateDialog; a
 * missing or wrong-typed value leaves it null. Pressing the button calls appDialogThanks_onClickOK
 * when a listener exists, then dismisses the dialog in either case.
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

import java.io.Serializable;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.SettingsInfoManager;

public class AppDialogThanksFragment extends DialogFragment {

    private static final String TAG_NAME = "AppDialogThanksFragment";

    /**
     * Extends Serializable so an implementation can travel in the argument bundle.
     */
    public interface OnMenuEvents extends Serializable{
        void appDialogThanks_onClickOK();
    }

    private SettingsInfoManager siManager = null;
    private OnMenuEvents menuEvents;

    /**
     * Use this factory: onCreateDialog dereferences getArguments(), which is null for a fragment
     * built with the plain constructor.
     */
    public static AppDialogThanksFragment newInstance(OnMenuEvents eventListener){
        AppDialogThanksFragment frag = new AppDialogThanksFragment();
        Bundle args = new Bundle();
        args.putSerializable("eventListener", eventListener);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reads the listener stored by newInstance under the same key.
        Serializable eventListener = getArguments().getSerializable("eventListener");
        LogUtil.i(TAG_NAME, "eventListener=" + eventListener);
        if (eventListener != null) {
            if (eventListener instanceof OnMenuEvents) {
                menuEvents = (OnMenuEvents) eventListener;
            }
        }
        final Dialog dialog = new Dialog(getActivity());
        // requestFeature must precede setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.app_dialog_thanks);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss, while the dialog is still attached.
                if (menuEvents == null) {
                    dismiss();
                } else {
                    menuEvents.appDialogThanks_onClickOK();
                    dismiss();
                }
            }
        });

        return dialog;
    }
}
