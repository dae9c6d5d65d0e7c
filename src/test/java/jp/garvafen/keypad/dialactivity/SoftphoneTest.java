package jp.garvafen.keypad.dialactivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import jp.co.bravino.a9softphoneapi.SipService;
import jp.garvafen.keypad.AppConst;
import jp.garvafen.keypad.AppDelegate;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.SettingsInfoManager;
import jp.garvafen.keypad.TopActivity;
import stubserver.StubServer;

/** Jobs 4 to 7: the SIP softphone against the stub server's SIP server and app.php. */
@RunWith(RobolectricTestRunner.class)
public class SoftphoneTest {
    private StubServer stub;
    private ServiceController<SipService> service;

    @Before
    public void setUp() throws Exception {
        stub = StubServer.start();
        // a new process: the settings singleton is built anew on this test's application
        Field settings = SettingsInfoManager.class.getDeclaredField("instance");
        settings.setAccessible(true);
        settings.set(null, null);
        AppDelegate.sharedManager().applicationDidFinishLaunchingWithOptions(RuntimeEnvironment.getApplication(), null);
        // the device runs the service the app starts
        service = Robolectric.buildService(SipService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        stub.stop();
    }

    /** Runs the main looper until the condition holds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue(i < 100);
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** The activity the app starts next, launched. */
    private static <T extends Activity> T next(Class<T> type) throws InterruptedException {
        Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static DialActivityMale registeredDial() throws InterruptedException {
        DialActivityMale dial = Robolectric.buildActivity(DialActivityMale.class).setup().get();
        until(() -> SipService.callState() == 2 && dial.findViewById(R.id.btnCurrent).isEnabled());
        return dial;
    }

    @Test
    public void dialledNumberIsTalkedToUntilHangUp() throws Exception {
        DialActivityMale dial = registeredDial();
        for (int key : new int[] {R.id.btnOne, R.id.btnOne, R.id.btnSeven}) {
            dial.findViewById(key).performClick();
        }
        dial.findViewById(R.id.btnCurrent).performClick();

        TalkingActivity talking = next(TalkingActivity.class);
        assertEquals("SIP:117", text(talking, R.id.textTalkingUsername));
        until(() -> text(talking, R.id.textTalkTime).equals("00:01"));
        until(() -> stub.sip.echoed.get() > 0);

        talking.findViewById(R.id.btnTopMenu).performClick();
        next(DialActivityMale.class);
        assertTrue(stub.sip.log.contains("BYE"));
    }

    @Test
    public void incomingCallIsAcceptedOrDeclined() throws Exception {
        registeredDial();
        stub.sip.call(SipService.sipUsername(), "0312345678");
        IncomingCallActivity incoming = next(IncomingCallActivity.class);
        assertEquals("SIP:0312345678", text(incoming, R.id.textIncomingUsername));
        incoming.findViewById(R.id.btnAccept).performClick();
        next(TalkingActivity.class);
        until(() -> stub.sip.log.contains("200 INVITE"));
        stub.sip.hangUp();
        next(DialActivityMale.class);

        until(() -> SipService.callState() == 2);
        stub.sip.call(SipService.sipUsername(), "0312345678");
        next(IncomingCallActivity.class).findViewById(R.id.btnDecline).performClick();
        next(DialActivityMale.class);
        until(() -> stub.sip.log.contains("603 INVITE"));
    }

    @Test
    public void settingsAreSaved() throws Exception {
        stub.data.getAsJsonObject("flags").addProperty("app_flg", "1");
        DialActivityMale dial = Robolectric.buildActivity(DialActivityMale.class).setup().get();
        dial.findViewById(R.id.btnSettings).performClick();
        SettingsActivity settings = next(SettingsActivity.class);
        assertEquals("SIP:" + SipService.sipUsername(), text(settings, R.id.textSipUsername));
        int volume = ((SeekBar) settings.findViewById(R.id.seekbarVolumeSetting)).getProgress();
        CheckBox notify = settings.findViewById(R.id.checkboxNotifyNumber);
        boolean notifying = !notify.isChecked();
        notify.performClick();
        settings.findViewById(R.id.btnVolumeUp).performClick();

        SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals(String.valueOf(notifying), saved.getString("nofityPhoneNumber", null));
        assertEquals(String.valueOf(volume + 1), saved.getString("settingsInfoAudioVolume", null));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.buttonSettingID).getVisibility());
        settings.findViewById(R.id.buttonSettingID).performClick();
        next(SettingsIdPassActivity.class);
    }

    @Test
    public void prepaidCardLogsInOnlyWhenKnown() throws Exception {
        stub.app.addCard("P1234", "5678", "1");
        SettingsIdPassActivity idPass = Robolectric.buildActivity(SettingsIdPassActivity.class).setup().get();
        ((EditText) idPass.findViewById(R.id.editTextId)).setText("P9999");
        ((EditText) idPass.findViewById(R.id.editTextPass)).setText("5678");
        idPass.findViewById(R.id.btnSend).performClick();
        assertEquals("認証されませんでした", ShadowToast.getTextOfLatestToast());

        ((EditText) idPass.findViewById(R.id.editTextId)).setText("P1234");
        idPass.findViewById(R.id.btnSend).performClick();
        shadowOf(getMainLooper()).idle();
        DialogFragment thanks = (DialogFragment) idPass.getFragmentManager().findFragmentByTag("SettingsIdPassActivity");
        thanks.getDialog().findViewById(R.id.positive_button).performClick();
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra(AppConst.IntentKey.NO_SPLASH_SCREEN_FLAG.name(), false));
        assertEquals("P1234", PreferenceManager.getDefaultSharedPreferences(idPass).getString("userPrecaCode", null));
    }
}
