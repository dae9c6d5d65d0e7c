/*
 * Host for the start command: Robolectric stands in for the Android device, and the stub server
 * (started here, in-process) for the app's servers. Like a user's phone it grants the runtime
 * permissions a user would allow and has a home screen; it launches the app's launcher activity,
 * or LaunchActivity with -Dapp.url as its VIEW intent, starts each activity and service the app
 * asks for, runs the main looper for -Dapp.seconds seconds and prints each screen it reached with
 * its visible texts and images, and each request the stub server received. Calls go outside the
 * app; the user comes back when one ends.
 * With -Dapp.tel the user types that number where the app asks for the phone number, and opens
 * -Dapp.url again once the app has sent itself home.
 * With -Dapp.push='title|message' it sends that push half-way through, as the push service would,
 * and prints the notification and the badge count its home screen is given.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static final String BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> away = new HashSet<>();
    private ActivityController<? extends Activity> inCall;
    private String lastShown = "";
    private long typeAt;

    /** The device's home screen: a launcher that takes badge counts. */
    public static void addHomeScreen(Application app) {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "host.home";
        home.activityInfo.name = "host.home.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE_COUNT_UPDATE), home);
    }

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication device = shadowOf(app);
        device.grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE);
        addHomeScreen(app);

        String url = System.getProperty("app.url", "");
        String tel = System.getProperty("app.tel", "");
        Intent first = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(app, "jp.garvafen.keypad.TopActivity")
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .setClassName(app, "jp.garvafen.keypad.LaunchActivity");
        launch(first);

        boolean entered = false;
        boolean wentHome = false;
        int requests = 0;
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 10);
        String push = System.getProperty("app.push", "");
        long pushAt = push.isEmpty() ? Long.MAX_VALUE : (System.currentTimeMillis() + end) / 2;
        while (System.currentTimeMillis() < end) {
            if (System.currentTimeMillis() >= pushAt) {
                pushAt = Long.MAX_VALUE;
                String[] parts = push.split("\\|", 2);
                System.out.println("=> push " + push);
                app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                        .putExtra("title", parts[0]).putExtra("message", parts.length > 1 ? parts[1] : ""));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            while (requests < server.requests.size()) {
                System.out.println("   server <- " + server.requests.get(requests++));
            }
            // On a device a call lasts until someone hangs up; here it ends on the first loop pass
            // after it was placed, about 100 ms of looper time later, and the screen that placed
            // it is restarted and resumed.
            if (inCall != null) {
                System.out.println("=> the call ends; back to the app");
                comeBack(inCall);
                inCall = null;
            }
            for (Intent next; (next = device.getNextStartedService()) != null; ) {
                startService(next);
            }
            List<Intent> started = new ArrayList<>(); // Robolectric hands them back newest first
            for (Intent next; (next = device.getNextStartedActivity()) != null; ) {
                started.add(0, next);
            }
            for (Intent next : started) {
                launch(next);
            }
            if (!tel.isEmpty() && !entered) {
                entered = enterPhoneNumber(tel);
            }
            if (!wentHome && movedHome()) {
                wentHome = true;
                System.out.println("=> home: the app went to the background");
                if (entered && !url.isEmpty()) {
                    System.out.println("=> the user opens " + url + " again");
                    launch(first);
                }
            }
            show();
        }
        server.stop();
    }

    private void launch(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        ActivityController<? extends Activity> top = top();
        if (name == null || !ours(intent)) {
            System.out.println("=> outside the app: " + intent.getAction() + " " + intent.getDataString());
            if (top != null) {
                leave(top);
                if (Intent.ACTION_CALL.equals(intent.getAction())) {
                    inCall = top;
                }
            }
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("=> " + name + ": not in the build");
            return;
        }
        System.out.println("=> " + name + " " + intent);
        // On a device the screen being left is paused, the new screen is created and resumed, and
        // only then is the old one stopped; here the old screen is paused and stopped before the
        // new one is even built, so code that relies on that order sees it the other way round.
        if (top != null) {
            leave(top);
        }
        screens.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** Runs a service of the app that it started, as the device would. */
    private void startService(Intent intent) {
        if (!ours(intent)) {
            return;
        }
        String name = intent.getComponent().getClassName();
        try {
            System.out.println("=> service " + name);
            // A device starts a service once and later only calls onStartCommand again, with a
            // growing start id; here every start builds and creates a new instance and always
            // passes start id 1.
            Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            System.out.println("=> " + name + ": not in the build");
        }
    }

    private static boolean ours(Intent intent) {
        return intent.getComponent() != null
                && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
    }

    private ActivityController<? extends Activity> top() {
        // On a device a finished activity is paused, stopped and destroyed, and the screen below
        // it is resumed; here a finishing screen is only skipped, and the screen found below stays
        // stopped if launch had left it.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).get().isFinishing()) {
                return screens.get(i);
            }
        }
        return null;
    }

    private void leave(ActivityController<? extends Activity> screen) {
        if (away.add(screen)) {
            screen.pause().stop();
        }
    }

    private void comeBack(ActivityController<? extends Activity> screen) {
        if (away.remove(screen) && !screen.get().isFinishing()) {
            screen.restart().resume();
        }
    }

    private boolean movedHome() {
        for (ActivityController<? extends Activity> screen : screens) {
            if (shadowOf(screen.get()).isTaskMovedToBack()) {
                return true;
            }
        }
        return false;
    }

    /** The user types the number into the top screen's phone-number field and taps its call button. */
    private boolean enterPhoneNumber(String tel) {
        ActivityController<? extends Activity> top = top();
        if (top == null || away.contains(top)) {
            return false;
        }
        Activity activity = top.get();
        View field = activity.findViewById(activity.getResources().getIdentifier("editTextPhoneNumber", "id", activity.getPackageName()));
        View call = activity.findViewById(activity.getResources().getIdentifier("btnCall", "id", activity.getPackageName()));
        if (!(field instanceof TextView) || call == null || !field.isShown() || !call.isShown()) {
            return false;
        }
        if (typeAt == 0) {
            typeAt = System.currentTimeMillis() + 2000; // the user takes a moment to type
        }
        if (System.currentTimeMillis() < typeAt) {
            return false;
        }
        System.out.println("=> the user enters " + tel + " and taps call");
        ((TextView) field).setText(tel);
        call.performClick();
        return true;
    }

    private void show() {
        StringBuilder texts = new StringBuilder();
        ActivityController<? extends Activity> top = top();
        if (top != null && top.get().getWindow() != null) {
            texts.append(top.get().getClass().getSimpleName()).append(':');
            collect(top.get().getWindow().getDecorView(), texts);
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            texts.append(" | notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" / ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        int badge = -1;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (BADGE_COUNT_UPDATE.equals(sent.getAction())) {
                badge = sent.getIntExtra("badge_count", 0);
            }
        }
        if (badge >= 0) {
            texts.append(" | badge: ").append(badge);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            texts.append(" | toast: ").append(toast);
        }
        if (!texts.toString().equals(lastShown)) {
            lastShown = texts.toString();
            System.out.println("   screen " + lastShown);
        }
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ImageView && !view.isClickable() && ((ImageView) view).getDrawable() != null) {
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            if (image > 0) {
                texts.append(" <").append(view.getResources().getResourceEntryName(image)).append('>');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
