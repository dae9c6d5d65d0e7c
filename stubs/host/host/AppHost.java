/*
 * Host for the start command: Robolectric stands in for the Android device. Like a user's phone it
 * grants the runtime permissions a user would allow and has a home screen; it launches the app's
 * launcher activity, or LaunchActivity with -Dapp.url as its VIEW intent, starts each activity the
 * app asks for, runs the main looper for -Dapp.seconds seconds and prints each screen it reached
 * with its visible texts.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // until MainApplication compiles (issue 3)
public class AppHost {

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private String lastShown = "";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication device = shadowOf(app);
        device.grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE);
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "host.home";
        home.activityInfo.name = "host.home.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);

        String url = System.getProperty("app.url", "");
        Intent first = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(app, "jp.garvafen.keypad.TopActivity")
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .setClassName(app, "jp.garvafen.keypad.LaunchActivity");
        launch(first);

        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 10);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            for (Intent next; (next = device.getNextStartedActivity()) != null; ) {
                launch(next);
            }
            show();
        }
    }

    private void launch(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (name == null || !name.startsWith(RuntimeEnvironment.getApplication().getPackageName())) {
            System.out.println("=> outside the app: " + intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("=> " + name + ": not in the build yet (the start path does not compile yet)");
            return;
        }
        System.out.println("=> " + name + " " + intent);
        if (!screens.isEmpty()) {
            ActivityController<? extends Activity> top = screens.get(screens.size() - 1);
            if (!top.get().isFinishing()) {
                top.pause().stop();
            }
        }
        screens.add(Robolectric.buildActivity(type, intent).setup());
    }

    private void show() {
        StringBuilder texts = new StringBuilder();
        for (ActivityController<? extends Activity> screen : screens) {
            Activity activity = screen.get();
            if (!activity.isFinishing() && activity.getWindow() != null) {
                texts.setLength(0);
                texts.append(activity.getClass().getSimpleName()).append(':');
                collect(activity.getWindow().getDecorView(), texts);
            }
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
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
