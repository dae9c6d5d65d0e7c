/*
 * Shows a full-screen, title-less dialog from its own layout with a close button and a checkbox
 * bound to the NoDisplayNonNotificationPopup setting in SettingsInfoManager. It reads no arguments
 * and takes no listener. Close dismisses through doCloseButtonClicked. The checkbox writes the
 * inverted flag, then redraws its image from the value read back.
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

import jp.garvafen.keypad.R;
import jp.garvafen.keypad.SettingsInfoManager;

public class AppDialogNonNotificationFragment extends DialogFragment {

    /**
     * Assigned in onCreateDialog; the checkbox handler uses it afterwards.
     */
    SettingsInfoManager siManager = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if( siManager == null ){
            siManager = SettingsInfoManager.sharedManager(getActivity());
        }
        final Dialog dialog = new Dialog(getActivity());
        // Must come before setContentView, or Android throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.app_dialog_non_notification);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCloseButtonClicked();
            }
        });
        dialog.findViewById(R.id.checkboxNoDisplay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton checkbox = (ImageButton)v;
                // Toggles the stored value; for example, true becomes false and the off icon is
                // drawn.
                siManager.setNoDisplayNonNotificationPopup(!siManager.isNoDisplayNonNotificationPopup());
                setDrawableNoPopupDisplay(checkbox, siManager.isNoDisplayNonNotificationPopup());
            }
        });
        ImageButton checkbox = (ImageButton)dialog.findViewById(R.id.checkboxNoDisplay);
        // Sets the checkbox image from the stored flag when the dialog is built.
        setDrawableNoPopupDisplay(checkbox, siManager.isNoDisplayNonNotificationPopup());
        return dialog;
    }

    void doOkButtonClicked(){
        dismiss();
    }

    void doCloseButtonClicked(){
        dismiss();
    }

    /**
     * true selects the checked drawable, false the unchecked one.
     */
    void setDrawableNoPopupDisplay(ImageButton checkbox, boolean flag){
        if( flag ) checkbox.setImageResource(R.drawable.m06_icon_checkbox_on);
        else checkbox.setImageResource(R.drawable.m06_icon_checkbox_off);
    }
}
