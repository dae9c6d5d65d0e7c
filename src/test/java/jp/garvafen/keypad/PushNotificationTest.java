/*
 * Follows a push message through the app. push sends the broadcast the receiver listens for, then
 * runs GcmIntentService itself, because Robolectric only records service starts. The tests read
 * the results from the shadow notification manager, from the badge count in SettingsInfoManager
 * and from the last badge broadcast to the home screen, and they build the
 * NotificationDialogActivity that the service starts. store writes preferences directly, so each
 * test begins with a known start flag, badge number or registration. The last tests check when the
 * push registration is renewed and where the dialog's button leads.
 */
package jp.garvafen.keypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import host.AppHost;
import jp.garvafen.keypad.corneractivity.AppMainTabActivity;
import jp.garvafen.keypad.corneractivity.AppTabAInfomationFragment;

/** Job 16: a push reaches the receiver, the notification, the badge and the dialog, which opens the notices. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends AppTestBase {

    @Before
    public void addHomeScreen() {
        AppHost.addHomeScreen(app);
    }

    /** Sends a push as the push service does, and runs the service the receiver starts (not the app's SIP service). */
    private void push(String title, String message) {
        // Built like the broadcast the push service delivers: the RECEIVE action, the app's
        // package as category, and the title and message under GcmIntentService's keys.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra(GcmIntentService.TITLE, title).putExtra(GcmIntentService.MESSAGE, message));
        runLooper(0);
        // Drains every service start recorded so far. Only GcmIntentService is created, and its
        // onHandleIntent is called directly on the test thread, so its work is finished when push
        // returns. Any other recorded start, such as the SIP service, is dropped without running.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (GcmIntentService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
            }
        }
    }

    /** The last count the home screen was given, -1 if none. */
    private int launcherBadge() {
        // Scans every sent broadcast in order, so the value kept is the one from the last
        // BADGE_COUNT_UPDATE.
        int count = -1;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (AppHost.BADGE_COUNT_UPDATE.equals(sent.getAction())) {
                count = sent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void store(String... keysAndValues) {
        // Arguments come in key-value pairs. Each pair is committed at once, so the app reads it
        // as soon as the test continues.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(keysAndValues[i], keysAndValues[i + 1]).commit();
        }
    }

    @Test
    public void pushWithStartFlagPostsNotificationRaisesBadgeAndOpensDialog() {
        // A stored badge of 1 lets the test see it rise to 2 after the push.
        store("userStartFlag", "true", "settingsInfoBadgeNum", "1");

        push("新しい番組のお知らせ", "本日21時から");

        // The notification is titled with the app name, not the push title; the push title appears
        // in the dialog instead.
        Notification notification = shadowOf(notifications()).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("本日21時から", notification.extras.getString(Notification.EXTRA_TEXT));
        // The stored badge goes from 1 to 2, and the same count is broadcast to the launcher.
        assertEquals(2, SettingsInfoManager.sharedManager(app).getBadgeNum());
        assertEquals(2, launcherBadge());

        Intent shown = nextStarted();
        assertEquals(NotificationDialogActivity.class.getName(), shown.getComponent().getClassName());
        NotificationDialogActivity dialog = Robolectric.buildActivity(NotificationDialogActivity.class, shown).setup().get();
        assertEquals("新しい番組のお知らせ", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("本日21時から", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void pushWhileTheTabsAreOpenPutsTheBadgeOnTabA() {
        store("userStartFlag", "true", "firstLaunch", "false");
        ActivityController<AppMainTabActivity> tabs = Robolectric.buildActivity(AppMainTabActivity.class).setup();
        // Selecting tab 0 and running the looper settles the tabs; the badge starts hidden because
        // no badge number is stored.
        tabs.get().setCurrentTab(0);
        runLooper(0);
        // mTabHost is a static field of AppMainTabActivity; its shadow gives the spec for TAB_A
        // and the indicator view that holds the badge.
        ShadowTabHost tabHost = Shadow.extract(AppMainTabActivity.mTabHost);
        ShadowTabHost.ShadowTabSpec tabA = Shadow.extract(tabHost.getSpecByTag(AppMainTabActivity.TAB_A));
        TextView badge = tabA.getIndicatorAsView().findViewById(R.id.tab_badge_icon);
        assertEquals(View.INVISIBLE, badge.getVisibility());

        push("お知らせ", "本文");
        // The tabs are paused while the dialog is in front and resumed once it closes, as on a
        // device; the badge is checked after resume.
        tabs.pause();
        Robolectric.buildActivity(NotificationDialogActivity.class, nextStarted()).setup().get()
                .findViewById(R.id.close_button).performClick();
        tabs.resume();
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void pushWithoutStartFlagShowsNothing() {
        // With no start flag stored, the push posts no notification, keeps the badge at 0, sends
        // no badge broadcast (-1) and opens no dialog.
        push("新しい番組のお知らせ", "本日21時から");

        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(0, SettingsInfoManager.sharedManager(app).getBadgeNum());
        assertEquals(-1, launcherBadge());
        assertNull(nextStarted());
    }

    @Test
    public void registrationIsRenewedOnlyWhenTheAppVersionChanged() throws Exception {
        // Version 53 matches what the app writes back after a renewal, as the wait below shows. So
        // the first register finds nothing to renew and creates no loader with id 1.
        store("userGcmRegistrationId", "gcm-old", "userAppVersionCode", "53");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsInfoManager siManager = SettingsInfoManager.sharedManager(app);

        GCM.register(activity, false);
        assertNull(activity.getLoaderManager().getLoader(1));

        // Storing an older version makes the next register renew in the background; it writes back
        // version 53, and the new id starts with gcm- but differs from the old one.
        siManager.setAppVersionCode("52");
        GCM.register(activity, false);
        waitFor(() -> "53".equals(siManager.getAppVersionCode()));
        // Runs the main-looper tasks the background registration posted before the id is read.
        runLooper(0);
        assertTrue(siManager.getGcmRegistrationId().startsWith("gcm-"));
        assertNotEquals("gcm-old", siManager.getGcmRegistrationId());
    }

    @Test
    public void dialogButtonOpensTheAppOnTheNoticesAndClearsTheBadge() throws Exception {
        // Male gender and a badge of 3 are stored; the button's path must bring the badge down to
        // 0.
        store("userStartFlag", "true", "userGenderFlag", "Male", "settingsInfoBadgeNum", "3");
        NotificationDialogActivity dialog = Robolectric.buildActivity(NotificationDialogActivity.class,
                new Intent(app, NotificationDialogActivity.class).putExtra(GcmIntentService.TITLE, "お知らせ"))
                .setup().get();
        dialog.findViewById(R.id.positive_button).performClick();
        // The dialog finishes itself once the button has started TopActivity.
        assertTrue(dialog.isFinishing());

        Intent top = nextStarted();
        assertEquals(TopActivity.class.getName(), top.getComponent().getClassName());
        Robolectric.buildActivity(TopActivity.class, top).setup();
        SettingsInfoManager siManager = SettingsInfoManager.sharedManager(app);
        // TopActivity fetches the id code in the background. Waiting until the code is non-empty
        // and then running 1500 ms of looper time gets past the splash to the next activity.
        waitFor(() -> !"".equals(siManager.getIdCode()));
        runLooper(1500);

        Intent main = nextStarted();
        assertEquals(AppMainTabActivity.class.getName(), main.getComponent().getClassName());
        AppMainTabActivity tabs = Robolectric.buildActivity(AppMainTabActivity.class, main).setup().get();
        runLooper(0);
        // The tabs open on tab 0 with the notices fragment shown, and opening them clears the
        // badge both in the settings and on the launcher.
        assertEquals(0, ((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTab());
        Fragment shownFragment = null;
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            // Keeps the last fragment that is not hidden, which skips the fragments of tabs in the
            // background.
            shownFragment = fragment.isHidden() ? shownFragment : fragment;
        }
        assertTrue(shownFragment instanceof AppTabAInfomationFragment);
        assertEquals(0, siManager.getBadgeNum());
        assertEquals(0, launcherBadge());
    }
}
