package jp.garvafen.keypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.garvafen.keypad.corneractivity.AppMainTabActivity;
import jp.garvafen.keypad.corneractivity.CallHistoryDao;
import jp.garvafen.keypad.dialactivity.KeypadActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest extends AppTestBase {

    private static final String TEL = "09012345678";

    /** A user whose number the server has registered, as the phone-number screen leaves it. */
    private SettingsInfoManager registeredUser() {
        SettingsInfoManager si = SettingsInfoManager.sharedManager(app);
        // The id code is fetched from the app server first, because the phone-number registration
        // sends it and returns the auth id that is saved as TelAuthId.
        si.setIdCode(CommonUtils.getIdCodeFromAppServer(app, "device-token"));
        si.setUserPhoneNumber(TEL);
        si.setTelAuthId(CommonUtils.requestRegisterPhoneNumber(TEL, AppConst.UserGenderFlag.Male, si.getIdCode()));
        return si;
    }

    private void launch(String url) {
        Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        // Runs the tasks LaunchActivity posted, so the activity it starts is recorded before the
        // test reads it.
        runLooper(0);
    }

    /** The call's end opens TopActivity without the splash, which hands the user back; what it opens. */
    private Intent afterTheCall() {
        Robolectric.buildActivity(TopActivity.class, new Intent(app, TopActivity.class)
                .putExtra(AppConst.IntentKey.NO_SPLASH_SCREEN_FLAG.name(), true)).setup();
        runLooper(0);
        return nextStarted();
    }

    @Test
    public void knownProgramOpensTheWebCallAndReturnsToTheCallerAfterwards() throws Exception {
        SettingsInfoManager si = registeredUser();
        launch("garvafenkeypad://?cti_id=1001&gender=1&tran_url=http://shop.example/back");

        Intent keypad = nextStarted();
        assertEquals(KeypadActivity.class.getName(), keypad.getComponent().getClassName());
        assertTrue(keypad.getBooleanExtra(AppConst.IntentKey.LAUNCH_FROM_WEB_FLAG.name(), false));
        // For cti_id 1001 the saved exten is 91001, and gender=1 is read as Male.
        assertEquals("91001", si.getExten());
        assertEquals(AppConst.UserGenderFlag.Male, si.getUserGenderFlag());
        // The launch also records the call in the male history, under the program name the stub
        // gives cti 1001.
        assertEquals("アオバ", CallHistoryDao.findAll(app, CallHistoryDao.Gender.MALE).get(0).getProgramName());
        String requests = String.join("\n", server.requests);
        // The (?s) flag lets .* cross lines, so the pattern needs a telchk request followed later
        // by a keypad_set.php request; [^\n]* keeps cti=1001 on that request's own line.
        assertTrue(requests, requests.matches("(?s).*req=telchk.*/keypad_set\\.php\\?[^\n]*cti=1001.*"));

        Intent back = afterTheCall();
        assertEquals(Intent.ACTION_VIEW, back.getAction());
        assertEquals("http://shop.example/back", back.getDataString());
    }

    @Test
    public void aLinkWithoutTranUrlOpensNothingAfterTheCall() throws Exception {
        registeredUser();
        launch("garvafenkeypad://?cti_id=1001&gender=1");
        assertEquals(KeypadActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Without tran_url, TopActivity starts no activity after the call.
        assertNull(afterTheCall());
    }

    @Test
    public void phoneCallZeroOpensTheMainTabsInstead() throws Exception {
        registeredUser();
        launch("garvafenkeypad://?cti_id=1001&gender=1&phone_call=0");

        assertEquals(AppMainTabActivity.class.getName(), nextStarted().getComponent().getClassName());
        // With phone_call=0 the web call is skipped and only the main tabs start.
        assertNull(nextStarted());
    }

    @Test
    public void unknownProgramIsRefusedAndGoesBackToTheTop() throws Exception {
        registeredUser();
        launch("garvafenkeypad://?cti_id=9999&gender=1");
        assertNull(nextStarted());

        // The refusal toast and the return to TopActivity come after a delay; running the looper
        // 1500 ms ahead reaches both.
        runLooper(1500);
        assertEquals(app.getString(R.string.launch_msg_sip_info_err), ShadowToast.getTextOfLatestToast());
        assertEquals(TopActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
