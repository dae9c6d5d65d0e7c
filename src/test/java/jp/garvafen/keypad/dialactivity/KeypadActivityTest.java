/*
 * Tests the call screen against the stub server's SIP-over-WebSocket endpoint. Each test sets the
 * extension and builds the activity. It then polls the server's record of received SIP messages
 * while pressing buttons. Finally, closes() waits for the screen to finish, drives pause, stop and
 * destroy itself, and waits for the account-release request. The list of received messages is the
 * server's own list, so clearing it resets what later checks see.
 */
package jp.garvafen.keypad.dialactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.google.gson.JsonElement;

import java.util.List;

import jp.garvafen.keypad.AppTestBase;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.SettingsInfoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KeypadActivityTest extends AppTestBase {

    /**
     * Same list object as the server's, filled as messages arrive; clear() here empties the
     * server's record too.
     */
    private List<String> sip;
    private ActivityController<KeypadActivity> screen;

    @Before
    public void setUp() {
        sip = server.sipWebSocket.received;
    }

    @After
    public void tearDown() {
        // Destroys only a screen a test left alive; screens that went through closes() are already
        // destroyed.
        if (screen != null && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
    }

    /**
     * A SIP request line starts with the method and a space, so "ACK" never matches a longer
     * method name. Response lines, which start with the protocol version, are never matched.
     */
    private boolean received(String method) {
        for (String message : sip) {
            if (message.startsWith(method + " ")) {
                return true;
            }
        }
        return false;
    }

    /** Opens the screen as a program tap does, with the exten keypad_set.php gave. */
    private void open() {
        // Set before the activity is built; the INVITE checked below goes to this extension.
        SettingsInfoManager.sharedManager(app).setExten("91001");
        screen = Robolectric.buildActivity(KeypadActivity.class).setup();
    }

    private KeypadActivity call() throws Exception {
        open();
        // An ACK means the INVITE was answered and the app acknowledged the answer.
        until(() -> received("ACK"));
        return screen.get();
    }

    /** The screen finishes; the system then destroys it, which hangs up and releases the account. */
    private void closes() throws Exception {
        // The test runs the lifecycle end itself, and only after that does the release request
        // reach the server.
        until(() -> screen.get().isFinishing());
        screen.pause().stop().destroy();
        until(() -> server.requests.stream().anyMatch(r -> r.contains("function_name=webrtc_release_info")));
    }

    @Test
    public void callCarriesTheOfferSpeakerRoutesAndEndSendsBye() throws Exception {
        KeypadActivity activity = call();
        // Index 1 is the second INVITE, the one carrying Digest credentials; the first goes out
        // without them.
        String invite = sip.get(1);
        assertTrue(invite, invite.startsWith("INVITE sip:91001@127.0.0.1 ") && invite.contains("Authorization: Digest username=\"7001\"")
                && invite.contains("\r\nm=audio ") && invite.contains("\r\na=candidate:"));
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        activity.findViewById(R.id.btnSpeaker).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        // At least two pings from this extension show the keep-alive keeps running during the
        // call.
        until(() -> server.sipWebSocket.pings.getOrDefault("91001", 0) >= 2);

        activity.findViewById(R.id.btnEnd).performClick();
        closes();
        until(() -> received("BYE"));
        // Exactly one call recorded as ended. The audio mode and speaker must be back to normal
        // after destroy.
        until(() -> server.sipWebSocket.ended.size() == 1);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void keysSendDtmfWithHashAsSAndStarAsK() throws Exception {
        KeypadActivity activity = call();
        // Keys 1, # and *; the server records "1sk", so # goes out as s and * as k.
        for (int id : new int[] {R.id.btnOne, R.id.btnSharp, R.id.btnAst}) {
            activity.findViewById(id).performClick();
        }
        until(() -> "1sk".equals(server.sipWebSocket.dtmf.get("91001")));
    }

    @Test
    public void endBeforeTheServerRepliesClosesTheScreen() throws Exception {
        // End as the call starts, before the server's challenge
        open();
        // End is pressed once the media handler exists. Waiting for one message confirms that only
        // the unauthenticated INVITE was sent.
        until(() -> screen.get().mediaHandler != null);
        screen.get().findViewById(R.id.btnEnd).performClick();
        until(() -> sip.size() == 1);
        Thread.sleep(1000); // the challenge arrives before the screen is destroyed
        closes();

        // End while the call rings; the server answers after it
        sip.clear();
        open();
        waitFor(() -> screen.get().messageParameter != null);
        // While the test holds the server's lock, the server holds back its answer, so End lands
        // after the second INVITE but before any answer. The app must still ACK the late answer.
        synchronized (server) { // the server holds its answer to the offer
            until(() -> sip.size() == 2);
            screen.get().findViewById(R.id.btnEnd).performClick();
        }
        until(() -> received("ACK"));
        closes();
    }

    @Test
    public void callOutlivesTheSocketClosingUntilEnd() throws Exception {
        KeypadActivity activity = call();
        // One connection is closed. After two seconds and a looper run, the call screen must still
        // be open.
        assertEquals(1, server.sipWebSocket.disconnect());
        Thread.sleep(2000);
        runLooper(0);
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btnEnd).performClick();
        closes();
    }

    @Test
    public void callEndsOnWrongPasswordOrServerBye() throws Exception {
        // the password changes on the server after the account was handed out
        open();
        waitFor(() -> screen.get().messageParameter != null);
        synchronized (server) {
            // Changed under the server's lock, so the credentials the app already holds fail. The
            // screen must close by itself without ever sending ACK.
            for (JsonElement account : server.data.getAsJsonArray("accounts")) {
                account.getAsJsonObject().addProperty("sip_pass", "changed");
            }
        }
        closes();
        assertFalse(received("ACK"));

        // the server hangs up
        sip.clear();
        call();
        // The server hangs up one call, and the screen must close on that BYE.
        assertEquals(1, server.sipWebSocket.hangUp());
        closes();
    }
}
