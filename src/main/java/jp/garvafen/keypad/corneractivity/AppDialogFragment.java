/*
 * Shows a full-screen, title-less dialog from a custom layout with an OK button, a close button
 * and a checkbox bound to the NoDisplayRegisterPopup setting. The caller's listener is stored in
 * the fragment arguments as a Serializable and read back in onCreateDialog. OK calls the listener,
 * if one was found, and then dismisses; close only dismisses. The checkbox flips the stored flag
 * through SettingsInfoManager and redraws its image from the value read back.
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

import java.io.Serializable;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.SettingsInfoManager;

public class AppDialogFragment extends DialogFragment {

    private static final String TAG_NAME = "AppDialogFragment";

    /**
     * Extends Serializable so an implementation can be stored with putSerializable in the argument
     * bundle.
     */
    public interface OnMenuEvents extends Serializable{
        public void appDialog_onClickOK();
    }

    /**
     * Fetched in onCreateDialog before any listener is attached; the checkbox handler depends on
     * it being set there.
     */
    SettingsInfoManager siManager = null;
    private OnMenuEvents menuEvents;

    /**
     * Create the fragment through this factory: onCreateDialog reads getArguments(), which is null
     * when the fragment is built with the plain constructor.
     */
    public static AppDialogFragment newInstance(OnMenuEvents eventListener){
        AppDialogFragment frag = new AppDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("eventListener", eventListener);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null or non-OnMenuEvents value leaves menuEvents null, so OK then only dismisses.
        Serializable eventListener = getArguments().getSerializable("eventListener");
        LogUtil.i(TAG_NAME, "eventListener="+eventListener);
        if( eventListener != null ){
            if( eventListener instanceof OnMenuEvents ){
                menuEvents = (OnMenuEvents)eventListener;
            }
        }
        if( siManager == null ){
            siManager = SettingsInfoManager.sharedManager(getActivity());
        }
        final Dialog dialog = new Dialog(getActivity());
        // requestFeature has to run before setContentView; Android throws if content has already
        // been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.app_dialog_custom);
        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG_NAME, "onClick="+menuEvents);
                if( menuEvents == null ) {
                    dismiss();
                }else{
                    menuEvents.appDialog_onClickOK();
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

        dialog.findViewById(R.id.checkboxNoDisplay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton checkbox = (ImageButton)v;
                // The flag is read back after writing so the image matches what was stored; for
                // example, stored false becomes true and the on icon is drawn.
                siManager.setNoDisplayRegisterPopup(!siManager.isNoDisplayRegisterPopup());
                setDrawableNoPopupDisplay(checkbox, siManager.isNoDisplayRegisterPopup());
            }
        });

        ImageButton checkbox = (ImageButton)dialog.findViewById(R.id.checkboxNoDisplay);
        // The initial image comes from the stored flag, before the user taps anything.
        setDrawableNoPopupDisplay(checkbox, siManager.isNoDisplayRegisterPopup());
        return dialog;
    }

    /**
     * true selects the checked drawable, false the unchecked one.
     */
    void setDrawableNoPopupDisplay(ImageButton checkbox, boolean flag){
        if( flag ) checkbox.setImageResource(R.drawable.m06_icon_checkbox_on);
        else checkbox.setImageResource(R.drawable.m06_icon_checkbox_off);
    }
}
