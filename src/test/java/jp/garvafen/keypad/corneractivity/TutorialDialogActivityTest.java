/*
 * Checks the tutorial activity under Robolectric by reading its state from the views. The current
 * page is whichever of the six dot images shows the red drawable. After every page turn, the test
 * waits for the content image to become a new Drawable object. Swipes are simulated by feeding
 * down, move and up events straight into the activity's onTouchEvent. The single test walks
 * forward with the right arrow to page 6, checks the arrows and the start button, flings back and
 * forth, and then clicks start.
 */
package jp.garvafen.keypad.corneractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.garvafen.keypad.R;

@RunWith(RobolectricTestRunner.class)
public class TutorialDialogActivityTest {

    /** The page whose dot is red, 1 to 6. */
    private static int page(TutorialDialogActivity activity) {
        // Scans all six dots and keeps the last red one found, so the result is 0 when none is
        // red.
        int[] dots = {R.id.imageview_page1, R.id.imageview_page2, R.id.imageview_page3,
                R.id.imageview_page4, R.id.imageview_page5, R.id.imageview_page6};
        int page = 0;
        for (int i = 0; i < dots.length; i++) {
            ImageView dot = activity.findViewById(dots[i]);
            // The shadow records the resource id a drawable was created from, so this works only
            // while the dots are set from resources.
            if (shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.m06_tutorial_page_red) {
                page = i + 1;
            }
        }
        return page;
    }

    /** Waits for the page's own picture, not the page before's; page 2 loads it through Glide. */
    private static Drawable showsAnImage(TutorialDialogActivity activity, Drawable before) throws InterruptedException {
        ImageView content = activity.findViewById(R.id.imageview_content);
        // Each round sleeps 100 ms of real time so background loading can finish, then runs 100 ms
        // of posted main-looper work. The loop gives up after 100 rounds, about ten seconds.
        for (int i = 0; i < 100 && (content.getDrawable() == null || content.getDrawable() == before); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNotNull(content.getDrawable());
        // The check is by identity, so any new Drawable instance passes, even one showing the same
        // picture.
        assertNotSame(before, content.getDrawable());
        return content.getDrawable();
    }

    /**
     * Three events with the same down time, 20 ms apart at y = 200, with the move halfway between.
     * Raising x, as from 100 to 300, is a rightward swipe.
     */
    private static void fling(TutorialDialogActivity activity, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void arrowsAndFlingsTurnTheSixPagesEachWithItsImageAndStartCloses() throws Exception {
        // setupActivity runs create, start and resume, so the first page is already laid out.
        TutorialDialogActivity activity = Robolectric.setupActivity(TutorialDialogActivity.class);
        View start = activity.findViewById(R.id.imageview_start);
        assertEquals(1, page(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageview_arrow_left).getVisibility());

        Drawable shown = showsAnImage(activity, null);
        // Five right-arrow clicks move from page 1 to page 6.
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.imageview_arrow_right).performClick();
            shown = showsAnImage(activity, shown);
        }
        assertEquals(6, page(activity));
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageview_arrow_right).getVisibility());

        // A rightward swipe goes back one page, and start becomes GONE rather than INVISIBLE.
        fling(activity, 100, 300);
        assertEquals(5, page(activity));
        assertEquals(View.GONE, start.getVisibility());
        fling(activity, 300, 100);
        assertEquals(6, page(activity));

        // On the last page, clicking start must finish the activity.
        start.performClick();
        assertTrue(activity.isFinishing());
    }
}
