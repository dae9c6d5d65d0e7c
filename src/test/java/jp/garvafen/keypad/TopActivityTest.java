/*
 * Walks through TopActivity's start-up against the stub server. The splash header is shown, the id
 * code arrives once a device token exists, and after the 1500 ms splash the start flag is sent and
 * the next screen opens. The user object from the stub reflects later requests, so its sflag shows
 * what the app sent last.
 */
package jp.garvafen.keypad;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.garvafen.keypad.corneractivity.AppMainTabActivity;
import jp.garvafen.keypad.dialactivity.DialActivityMale;

@RunWith(RobolectricTestRunner.class)
public class TopActivityTest extends AppTestBase {

    @Test
    public void splashSendsIdCodeAndPushTokenThenOpensDialOrMainTabs() throws Exception {
        ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class).setup();
        runLooper(0);
        assertEquals(View.VISIBLE, top.get().findViewById(R.id.imageViewHeader2).getVisibility());

        // The id code comes from the server once GCM has handed out the device token.
        SettingsInfoManager si = SettingsInfoManager.sharedManager(app);
        // waitFor does not run the looper, so this waits on the background fetch alone.
        waitFor(() -> !"".equals(si.getIdCode()));
        JsonObject user = server.app.user(si.getIdCode());
        assertEquals(si.getGcmRegistrationId(), user.get("token").getAsString());

        // After the splash: the push token with the start flag, then the dial screen of a new user.
        runLooper(1500);
        assertEquals(DialActivityMale.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("0", user.get("sflag").getAsString());

        // Back on top with the start flag set, it opens the main tabs.
        si.setUserStartFlag(true);
        // Pausing and resuming makes TopActivity choose again, this time reading the start flag as
        // true.
        top.pause().resume();
        runLooper(1500);
        assertEquals(AppMainTabActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("1", user.get("sflag").getAsString());
    }
}
