/*
 * Checks that edits made on DebugSettingsFragmentActivity reach storage. The test clicks the start
 * flag and the customer gender, types a phone number and an id code, then drops the cached
 * SettingsInfoManager with newProcess, so the asserts read values reloaded from storage rather
 * than from memory.
 */
package jp.garvafen.keypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugSettingsFragmentActivityTest extends AppTestBase {

    @Test
    public void editedSettingsAreSavedForTheNextStart() throws Exception {
        Activity screen = Robolectric.buildActivity(DebugSettingsFragmentActivity.class).setup().get();
        screen.findViewById(R.id.checkboxStartFlag).performClick();
        screen.findViewById(R.id.radioGenderCust).performClick();
        ((EditText) screen.findViewById(R.id.editTextPhoneNumber)).setText("07012345678");
        // The phone-number label reads Good right after the number is typed, which confirms the
        // field's text handling ran before the reload.
        assertEquals("Good", ((TextView) screen.findViewById(R.id.textViewPhoneNumber)).getText().toString());
        ((EditText) screen.findViewById(R.id.editTextIdCode)).setText("100042");

        newProcess();
        SettingsInfoManager si = SettingsInfoManager.sharedManager(app);
        assertTrue(si.getUserStartFlag());
        assertEquals(AppConst.UserGenderFlag.Cust, si.getUserGenderFlag());
        assertEquals("07012345678", si.getUserPhoneNumber());
        assertEquals("100042", si.getIdCode());
    }
}
