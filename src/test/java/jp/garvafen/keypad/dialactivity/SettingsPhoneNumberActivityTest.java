/*
 * Follows the phone-number registration flow from a URL launch to the authentication call. Each
 * step reads intents from nextStarted(), which returns null when nothing new was started, and
 * reads the server's recorded requests and user data. The same screen first refuses a landline,
 * then registers a mobile number against a deliberately slow server. Finally it is paused and
 * resumed as if back from the dialer.
 */
package jp.garvafen.keypad.dialactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jp.garvafen.keypad.AppConst;
import jp.garvafen.keypad.LaunchActivity;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.SettingsInfoManager;
import jp.garvafen.keypad.AppTestBase;
import jp.garvafen.keypad.TopActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsPhoneNumberActivityTest extends AppTestBase {

    @Test
    public void mobileNumberIsRegisteredAndTheAuthNumberCalled() throws Exception {
        // A URL launch on a new device asks for the number; the id code arrives meanwhile.
        Robolectric.buildActivity(LaunchActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("garvafenkeypad://?cti_id=2001&gender=2"))).setup();
        // Runs pending main-looper work so the launch activity gets to start its next screen.
        runLooper(0);
        Intent ask = nextStarted();
        assertEquals(SettingsPhoneNumberActivity.class.getName(), ask.getComponent().getClassName());
        SettingsInfoManager si = SettingsInfoManager.sharedManager(app);
        // The id code is filled in asynchronously, so it is polled until it is no longer empty.
        waitFor(() -> !"".equals(si.getIdCode()));
        ActivityController<SettingsPhoneNumberActivity> screen =
                Robolectric.buildActivity(SettingsPhoneNumberActivity.class, ask).setup();
        EditText number = screen.get().findViewById(R.id.editTextPhoneNumber);

        // A landline is refused before anything is sent.
        number.setText("0312345678");
        screen.get().findViewById(R.id.btnCall).performClick();
        // The number is refused with a toast, and the field stays editable. No request and no call
        // are started.
        assertEquals("携帯番号が正しくありません", ShadowToast.getTextOfLatestToast());
        assertTrue(number.isEnabled());
        assertNull(nextStarted());

        // A server slower than the app's one-second wait gets the number once, and its answer.
        server.delayMillis = 1500;
        number.setText("08012345678");
        screen.get().findViewById(R.id.btnCall).performClick();
        server.delayMillis = 0;
        assertEquals(1, server.requests.stream().filter(request -> request.contains("req=telreg")).count());
        JsonObject user = server.app.user(si.getIdCode());
        assertEquals("08012345678", user.get("tel").getAsString());
        // The auth id saved on the device must equal the regid the server stored for this user.
        assertEquals(user.get("regid").getAsString(), si.getTelAuthId());
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes straight to the authentication number with ACTION_CALL.
        assertEquals("tel:0300000002", call.getDataString());

        // Back from the call, the app closes itself.
        screen.pause().resume();
        Intent top = nextStarted();
        assertEquals(TopActivity.class.getName(), top.getComponent().getClassName());
        assertTrue(top.getBooleanExtra(AppConst.IntentKey.EXPLICIT_TERMINATATION_FLAG.name(), false));
    }
}
