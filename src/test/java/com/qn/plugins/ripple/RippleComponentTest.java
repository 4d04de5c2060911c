/*
 * Exercises the drawing component through its host SmoothDrawingView by feeding it synthetic touch
 * events and reading back two things. One is the JSON state reports sent to the onStateChanged
 * callback; the other is the paths a single onDraw would stroke. State 1 starts a stroke, 2 moves
 * it and 3 ends it, and pointers are keyed from 1, so pointer id 0 appears as "1". Time matters in
 * two ways: the main looper clock, advanced by idle, lets the start report out and drives the
 * fades. The double-tap check reads the wall clock, which nextStroke also lets pass.
 */
package com.qn.plugins.ripple;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.qn.plugins.Answers;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RippleComponentTest {

    private RippleComponent component;
    private SmoothDrawingView view;
    private final Answers states = new Answers();

    @Before
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        component = new RippleComponent(new UniSDKInstance(activity), null, null);
        view = (SmoothDrawingView) component.getHostView();
        // Setting it as content attaches and lays out the view, so touch dispatch and drawing
        // behave as on screen.
        activity.setContentView(view);
        // Registered in setUp so each test sees the reports from its first touch.
        component.onStateChanged(states);
    }

    /** One event, with a pointer of id i at xy[2i], xy[2i+1]; index is the acting pointer's. */
    private void touch(int action, int index, float... xy) {
        // For example, touch(POINTER_DOWN, 1, 10, 20, 50, 60) gives pointer 0 at (10, 20), pointer
        // 1 at (50, 60), and marks index 1 as the one going down.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The acting index is packed into the action bits; the remaining arguments give no meta or
        // button state, unit precision and no device, edge flags or source.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(),
                action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets a later first-finger down count as a new stroke: the double-tap check reads the wall clock. */
    private void nextStroke() throws InterruptedException {
        // Advancing the looper lets any pending fade run out before the next stroke begins.
        idle(300);
        Thread.sleep(300);
    }

    /** The paths that one draw of the view strokes, with the width of their paint. */
    private List<String> drawn() {
        final List<String> strokes = new ArrayList<>();
        // Handing onDraw a Canvas that overrides drawPath records each path instead of rasterising
        // it.
        view.onDraw(new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                // Paths with empty bounds are skipped, so a cleared path does not count as a
                // stroke.
                if (!bounds.isEmpty()) {
                    strokes.add("width " + (int) paint.getStrokeWidth());
                }
            }
        });
        return strokes;
    }

    @Test
    public void oneFingerReportsStartMoveAndEndThenItsStrokeFades() {
        touch(MotionEvent.ACTION_DOWN, 0, 10, 20);
        // Letting time pass lets the start report out; a down followed at once by an up, as in the
        // clean-stroke test, reports nothing.
        idle(150);
        touch(MotionEvent.ACTION_MOVE, 0, 30, 40);
        touch(MotionEvent.ACTION_UP, 0, 50, 60);

        assertEquals(Arrays.asList(
                "{\"state\":1,\"points\":{\"1\":{\"x\":10,\"y\":20}}}",
                "{\"state\":2,\"points\":{\"1\":{\"x\":30,\"y\":40}}}",
                "{\"state\":3,\"points\":{\"1\":{\"x\":50,\"y\":60}}}"), states.values);
        // One path stays visible right after the finger lifts; 600 ms later the fade has removed
        // it.
        assertEquals(1, drawn().size());
        idle(600);
        assertEquals(Collections.emptyList(), drawn());
    }

    @Test
    public void twoFingersReportBothPointsAndEndWhenBothAreUp() {
        touch(MotionEvent.ACTION_DOWN, 0, 10, 20);
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, 10, 20, 50, 60);
        idle(150);
        touch(MotionEvent.ACTION_MOVE, 0, 11, 21, 51, 61);
        touch(MotionEvent.ACTION_POINTER_UP, 1, 12, 22, 52, 62);
        touch(MotionEvent.ACTION_UP, 0, 13, 23);

        // The end report comes only when the last finger lifts and lists each pointer's last
        // position, pointer 2 first because it lifted first.
        assertEquals(Arrays.asList(
                "{\"state\":1,\"points\":{\"1\":{\"x\":10,\"y\":20},\"2\":{\"x\":50,\"y\":60}}}",
                "{\"state\":2,\"points\":{\"1\":{\"x\":11,\"y\":21},\"2\":{\"x\":51,\"y\":61}}}",
                "{\"state\":3,\"points\":{\"2\":{\"x\":52,\"y\":62},\"1\":{\"x\":13,\"y\":23}}}"), states.values);
    }

    @Test
    public void eachStrokeStartsCleanAfterAQuickTapOrAnExtraFinger() throws InterruptedException {
        // A tap with no pause between down and up produces no report.
        touch(MotionEvent.ACTION_DOWN, 0, 1, 1);
        touch(MotionEvent.ACTION_UP, 0, 1, 1);
        nextStroke();
        touch(MotionEvent.ACTION_DOWN, 0, 10, 20);
        idle(150);
        // The extra finger goes down and up without a move, which adds no report, and the end
        // report carries only the first pointer.
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, 10, 20, 50, 60);
        touch(MotionEvent.ACTION_POINTER_UP, 1, 10, 20, 50, 60);
        touch(MotionEvent.ACTION_UP, 0, 10, 20);
        nextStroke();
        // The third stroke reports only its own point, with no second pointer left over.
        touch(MotionEvent.ACTION_DOWN, 0, 30, 40);
        idle(150);

        assertEquals(Arrays.asList(
                "{\"state\":1,\"points\":{\"1\":{\"x\":10,\"y\":20}}}",
                "{\"state\":3,\"points\":{\"1\":{\"x\":10,\"y\":20}}}",
                "{\"state\":1,\"points\":{\"1\":{\"x\":30,\"y\":40}}}"), states.values);
    }

    @Test
    public void aCancelledStrokeEndsAndTheNextOneStartsClean() throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, 0, 10, 20);
        idle(150);
        // Cancel ends the stroke with state 3 at the cancel position.
        touch(MotionEvent.ACTION_CANCEL, 0, 30, 40);
        nextStroke();
        touch(MotionEvent.ACTION_DOWN, 0, 10, 20);
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, 10, 20, 50, 60);
        touch(MotionEvent.ACTION_MOVE, 0, 11, 21, 51, 61);
        // Cancelling with two fingers down ends with only the first pointer listed.
        touch(MotionEvent.ACTION_CANCEL, 0, 12, 22, 52, 62);
        nextStroke();
        // After the wait neither cancelled stroke leaves anything on screen.
        assertEquals(Collections.emptyList(), drawn());
        touch(MotionEvent.ACTION_DOWN, 0, 70, 80);
        idle(150);

        assertEquals(Arrays.asList(
                "{\"state\":1,\"points\":{\"1\":{\"x\":10,\"y\":20}}}",
                "{\"state\":3,\"points\":{\"1\":{\"x\":30,\"y\":40}}}",
                "{\"state\":1,\"points\":{\"1\":{\"x\":10,\"y\":20},\"2\":{\"x\":50,\"y\":60}}}",
                "{\"state\":2,\"points\":{\"1\":{\"x\":11,\"y\":21},\"2\":{\"x\":51,\"y\":61}}}",
                "{\"state\":3,\"points\":{\"1\":{\"x\":12,\"y\":22}}}",
                "{\"state\":1,\"points\":{\"1\":{\"x\":70,\"y\":80}}}"), states.values);
    }

    @Test
    public void aSecondFirstFingerDownSoonAfterIsADoubleTap() {
        Answers taps = new Answers();
        // onDoubleTap answers with null data.
        component.onDoubleTap(taps);
        touch(MotionEvent.ACTION_DOWN, 0, 10, 20);
        touch(MotionEvent.ACTION_UP, 0, 10, 20);
        assertEquals(Collections.emptyList(), taps.values);
        // This second first-finger down, with no wall-clock pause since the first, is the one that
        // fires.
        touch(MotionEvent.ACTION_DOWN, 0, 10, 20);

        assertEquals(Collections.singletonList(null), taps.values);
    }

    @Test
    public void editEnableAndStrokeWidthApply() {
        // With editing off, touches produce no report.
        component.updateEditEnable(false);
        touch(MotionEvent.ACTION_DOWN, 0, 10, 20);
        idle(150);
        assertEquals(Collections.emptyList(), states.values);

        component.updateEditEnable(true);
        component.updateStrokeWidth(8);
        touch(MotionEvent.ACTION_DOWN, 0, 10, 20);
        touch(MotionEvent.ACTION_MOVE, 0, 30, 40);
        // The stroke drawn after editing is turned back on uses the new width.
        assertEquals(Collections.singletonList("width 8"), drawn());
    }

    @Test
    public void renderDataShowsOverlayLinesThatFadeOut() {
        // Each key holds one polyline, and each is drawn as one path at width 20.
        component.updateRenderData("{\"1\":[{\"x\":0,\"y\":0},{\"x\":10,\"y\":10},{\"x\":20,\"y\":0}],"
                + "\"2\":[{\"x\":5,\"y\":5},{\"x\":15,\"y\":15}]}");
        assertEquals(Arrays.asList("width 20", "width 20"), drawn());
        // After 800 ms the overlay has faded and canDraw has gone false.
        idle(800);
        assertFalse(view.canDraw);
        assertEquals(Collections.emptyList(), drawn());

        // Fractional coordinates are accepted.
        component.updateRenderData("{\"1\":[{\"x\":10.5,\"y\":0},{\"x\":20,\"y\":10}]}");
        assertEquals(Collections.singletonList("width 20"), drawn());
        idle(100);
        // A second update 100 ms later replaces the first's line: only one path is drawn, and
        // canDraw is still true 150 ms on.
        component.updateRenderData("{\"2\":[{\"x\":5,\"y\":5},{\"x\":15,\"y\":15}]}");
        idle(150);
        assertTrue(view.canDraw);
        assertEquals(Collections.singletonList("width 20"), drawn());
    }

    @Test
    public void renderPointReplaysAReportOntoTheDrawing() {
        component.updateRenderPoint("{\"state\":1,\"points\":{\"1\":{\"x\":10,\"y\":20},\"2\":{\"x\":50,\"y\":60}}}");
        component.updateRenderPoint("{\"state\":2,\"points\":{\"1\":{\"x\":30,\"y\":40},\"2\":{\"x\":70,\"y\":80}}}");
        // Replayed reports draw one path per pointer.
        assertEquals(2, drawn().size());
        component.updateRenderPoint("{\"state\":3,\"points\":{\"1\":{\"x\":30,\"y\":40},\"2\":{\"x\":70,\"y\":80}}}");
        idle(600);

        assertEquals(Collections.emptyList(), drawn());
        // Replayed points are drawn but never echoed back as state reports.
        assertTrue(states.values.isEmpty());
    }
}
