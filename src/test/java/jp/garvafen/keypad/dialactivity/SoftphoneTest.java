/*
 * Runs the softphone screens against the stub server's SIP server and app.php. Each test starts
 * from the app's launch hook. registeredDial() opens the dial screen, waits for registration,
 * creates the SIP service from the intent the app started, and waits for the call button to
 * enable. next() takes the next started intent, checks its class and launches that activity with
 * it, so tests chain screens the way the app opens them. The server's SIP log and echo counter
 * confirm what went over the wire.
 */
package jp.garvafen.keypad.dialactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import jp.co.bravino.a9softphoneapi.SipService;
import jp.garvafen.keypad.AppConst;
import jp.garvafen.keypad.AppDelegate;
import jp.garvafen.keypad.AppTestBase;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.TopActivity;

/** Jobs 4 to 7: the SIP softphone against the stub server's SIP server and app.php. */
@RunWith(RobolectricTestRunner.class)
public class SoftphoneTest extends AppTestBase {
    /**
     * Set only by registeredDial(), so tearDown skips it in tests that never register.
     */
    private ServiceController<SipService> service;

    @Before
    public void setUp() throws Exception {
        AppDelegate.sharedManager().applicationDidFinishLaunchingWithOptions(app, null);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /** The activity the app starts next, launched. */
    private <T extends Activity> T next(Class<T> type) throws InterruptedException {
        // A one-element array lets the polling lambda keep the intent it took. Each nextStarted()
        // call consumes one started intent.
        Intent[] started = new Intent[1];
        until(() -> (started[0] = nextStarted()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private DialActivityMale registeredDial() throws InterruptedException {
        DialActivityMale dial = Robolectric.buildActivity(DialActivityMale.class).setup().get();
        // the device runs the service the app started, here after the account has registered
        waitFor(() -> SipService.callState() == 2);
        // Only create() is run; the intent comes from the service start the app requested.
        service = Robolectric.buildService(SipService.class, shadowOf(app).getNextStartedService()).create();
        // The call button enables only once registration is seen, so dialling before this would do
        // nothing.
        until(() -> dial.findViewById(R.id.btnCurrent).isEnabled());
        return dial;
    }

    @Test
    public void dialledNumberIsTalkedToUntilHangUp() throws Exception {
        DialActivityMale dial = registeredDial();
        // Keys 1, 1, 7 dial 117, which the talking screen shows with a SIP: prefix.
        for (int key : new int[] {R.id.btnOne, R.id.btnOne, R.id.btnSeven}) {
            dial.findViewById(key).performClick();
        }
        dial.findViewById(R.id.btnCurrent).performClick();

        TalkingActivity talking = next(TalkingActivity.class);
        assertEquals("SIP:117", text(talking, R.id.textTalkingUsername));
        // The talk timer must reach one second, and the server must echo some audio back.
        until(() -> text(talking, R.id.textTalkTime).equals("00:01"));
        until(() -> server.sip.echoed.get() > 0);

        // The top-menu button ends the call: the dial screen returns and the server has logged a
        // BYE.
        talking.findViewById(R.id.btnTopMenu).performClick();
        next(DialActivityMale.class);
        assertTrue(server.sip.log.contains("BYE"));
    }

    @Test
    public void incomingCallIsAcceptedOrDeclined() throws Exception {
        registeredDial();
        // The server calls the app's own SIP user from 0312345678, which the incoming screen
        // shows.
        server.sip.call(SipService.sipUsername(), "0312345678");
        IncomingCallActivity incoming = next(IncomingCallActivity.class);
        assertEquals("SIP:0312345678", text(incoming, R.id.textIncomingUsername));
        incoming.findViewById(R.id.btnAccept).performClick();
        next(TalkingActivity.class);
        // Accepting must make the app answer the INVITE with 200. The server then hangs up, and
        // the app returns to dial.
        until(() -> server.sip.log.contains("200 INVITE"));
        server.sip.hangUp();
        next(DialActivityMale.class);

        // Waits for the same state as after registration before placing the second call.
        until(() -> SipService.callState() == 2);
        server.sip.call(SipService.sipUsername(), "0312345678");
        next(IncomingCallActivity.class).findViewById(R.id.btnDecline).performClick();
        next(DialActivityMale.class);
        // Declining answers the INVITE with 603.
        until(() -> server.sip.log.contains("603 INVITE"));
    }

    @Test
    public void settingsAreSaved() throws Exception {
        // With app_flg set to "1" in the server data, the settings screen shows the ID button
        // checked below.
        server.data.getAsJsonObject("flags").addProperty("app_flg", "1");
        DialActivityMale dial = registeredDial();
        dial.findViewById(R.id.btnSettings).performClick();
        SettingsActivity settings = next(SettingsActivity.class);
        assertEquals("SIP:" + SipService.sipUsername(), text(settings, R.id.textSipUsername));
        // Volume is read before the click, and the saved value must be one higher.
        int volume = ((SeekBar) settings.findViewById(R.id.seekbarVolumeSetting)).getProgress();
        CheckBox notify = settings.findViewById(R.id.checkboxNotifyNumber);
        // The click toggles the box, so the expected value is the opposite of its current state.
        boolean notifying = !notify.isChecked();
        notify.performClick();
        settings.findViewById(R.id.btnVolumeUp).performClick();

        SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(settings);
        // Both values are stored as strings in the default preferences as soon as the controls are
        // clicked.
        assertEquals(String.valueOf(notifying), saved.getString("nofityPhoneNumber", null));
        assertEquals(String.valueOf(volume + 1), saved.getString("settingsInfoAudioVolume", null));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.buttonSettingID).getVisibility());
        settings.findViewById(R.id.buttonSettingID).performClick();
        next(SettingsIdPassActivity.class);
    }

    @Test
    public void prepaidCardLogsInOnlyWhenKnown() throws Exception {
        // The server knows card P1234 with password 5678.
        server.app.addCard("P1234", "5678", "1");
        ActivityController<SettingsIdPassActivity> screen = Robolectric.buildActivity(SettingsIdPassActivity.class).setup();
        SettingsIdPassActivity idPass = screen.get();
        // Collects every destroyed activity, so the end can check that only this screen was
        // destroyed, and only once.
        List<Activity> destroyed = new ArrayList<>();
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {
                destroyed.add(activity);
            }
        });
        ((EditText) idPass.findViewById(R.id.editTextId)).setText("P9999");
        ((EditText) idPass.findViewById(R.id.editTextPass)).setText("5678");
        // An unknown card number with a valid password is refused with a toast.
        idPass.findViewById(R.id.btnSend).performClick();
        assertEquals("認証されませんでした", ShadowToast.getTextOfLatestToast());

        ((EditText) idPass.findViewById(R.id.editTextId)).setText("P1234");
        idPass.findViewById(R.id.btnSend).performClick();
        // Runs the looper so the accepted login can show its dialog, found by the activity's class
        // name as tag.
        runLooper(0);
        DialogFragment thanks = (DialogFragment) idPass.getFragmentManager().findFragmentByTag("SettingsIdPassActivity");
        thanks.getDialog().findViewById(R.id.positive_button).performClick();
        Intent restart = nextStarted();
        assertEquals(TopActivity.class.getName(), restart.getComponent().getClassName());
        // The confirm button restarts TopActivity without the splash screen, and the card code is
        // saved.
        assertTrue(restart.getBooleanExtra(AppConst.IntentKey.NO_SPLASH_SCREEN_FLAG.name(), false));
        assertEquals("P1234", PreferenceManager.getDefaultSharedPreferences(idPass).getString("userPrecaCode", null));
        // the screen finishes; it is destroyed once, by the system
        assertTrue(idPass.isFinishing());
        // The test destroys the screen as the system would, and the lifecycle callback must have
        // seen this single destroy.
        screen.pause().stop().destroy();
        assertEquals(Collections.singletonList(idPass), destroyed);
    }
}
