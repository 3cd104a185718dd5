/*
 * Robolectric tests of two animator listeners over a CircularRevealFrameLayout. One opens the
 * reveal to the whole view when the animation ends. The other sets an overlay drawable while the
 * animation runs and clears it at the end. Each test starts a 100 ms animator, checks the state
 * right after start, then idles the main looper for one second so the animation finishes and end
 * callbacks run.
 */
package app.transition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.google.android.material.circularreveal.CircularRevealFrameLayout;
import com.google.android.material.circularreveal.CircularRevealWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RevealListenersTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh view and animator.
     */
    final CircularRevealFrameLayout view = new CircularRevealFrameLayout(RuntimeEnvironment.getApplication());
    final ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(100);

    @Test
    public void theEndListenerOpensTheRevealFully() {
        // The view is laid out at 100 by 100 so the reveal has bounds for measuring corners.
        view.layout(0, 0, 100, 100);
        view.setRevealInfo(new CircularRevealWidget.RevealInfo(10, 10, 5));
        animator.addListener(new RevealEndListener(null, view));
        animator.start();
        // Right after start the end listener has not run, so the radius set above is still 5.
        assertEquals(5, view.getRevealInfo().radius, 0);
        // A second of idle time is ten times the animator's duration, so it surely ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Float.MAX_VALUE is read back as the distance to the furthest corner: the whole view shows
        assertEquals(Math.hypot(90, 90), view.getRevealInfo().radius, 0.01);
    }

    @Test
    public void theOverlayListenerShowsTheOverlayWhileTheAnimationRuns() {
        ColorDrawable overlay = new ColorDrawable(0xFF00FF00);
        animator.addListener(new RevealOverlayListener(null, view, overlay));
        animator.start();
        // Set as soon as the animation starts.
        assertSame(overlay, view.getCircularRevealOverlayDrawable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Cleared once the animation ends.
        assertNull(view.getCircularRevealOverlayDrawable());
    }
}
