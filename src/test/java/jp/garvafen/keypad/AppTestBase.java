/*
 * Sets up each app-level test. Before every test it clears the cached singletons, resets the
 * URL-scheme defaults and the talking flag, starts StubServer and grants the video-talk
 * permissions; after the test it stops the server. Subclasses then drive activities, use waitFor
 * or until to wait on background work, use runLooper to run the main looper's queued tasks, and
 * use nextStarted to read which activity was launched.
 */
package jp.garvafen.keypad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import jp.garvafen.keypad.dialactivity.KeypadActivity;
import stubserver.StubServer;

/**
 * Base of the tests that run the app against the stub server: a device that allows the app's
 * permissions, a fresh process's state (the app's singletons outlive a Robolectric test), and the
 * stub server in-process.
 */
public abstract class AppTestBase {

    protected StubServer server;
    protected Application app;

    @Before
    public void startApp() throws Exception {
        // Singletons and static flags survive between tests in the same JVM, so they are cleared
        // before the server starts and the app is read.
        newProcess();
        UrlSchemeInfo.resetUserDefaults();
        KeypadActivity.isTalking = false;
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(AppConst.REQUEST_PERMISSIONS_LIST_FOR_VIDEO_TALK);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Drops the settings loaded so far, as a new process would; they are read again from storage. */
    protected static void newProcess() throws Exception {
        // Setting each class's private static field instance to null makes the next sharedManager
        // call build a new object that loads from storage. Both classes must declare a field of
        // exactly that name, or getDeclaredField throws NoSuchFieldException.
        for (Class<?> singleton : new Class<?>[] {SettingsInfoManager.class, AppDelegate.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Waits in real time (20 s at most), the main looper untouched, until the app's threads meet the condition. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met;
        // Checks first and then sleeps 100 ms between checks, so 200 sleeps give the 20 s limit;
        // met holds the last result, so the assert reports whether the final check passed.
        for (int i = 0; !(met = condition.getAsBoolean()) && i < 200; i++) {
            Thread.sleep(100);
        }
        assertTrue(met);
    }

    /** As waitFor, running the main looper's due tasks before each look. */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            // runLooper(0) runs only the tasks already due and does not advance the clock.
            runLooper(0);
            return condition.getAsBoolean();
        });
    }

    protected static void runLooper(long millis) {
        // idleFor advances the main looper's clock by millis and runs everything that falls due,
        // so delayed posts such as a 1500 ms splash are reached without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected Intent nextStarted() {
        // Pops the oldest activity start recorded by the shadow application, or null when none is
        // left, so each call consumes one start.
        return shadowOf(app).getNextStartedActivity();
    }
}
