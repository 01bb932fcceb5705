/*
 * Feeds synthetic touches straight into onTouchEvent of two custom widgets and records their
 * delegate callbacks, in order, in _calls. The slide bar test checks step snapping, that setValue
 * during a drag is not reported, and what cancelling does. The cursor pad test maps five gestures
 * to keys.
 */
package com.obmelio.jp.onkyoremote.view.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetTouchTest {
    private final ArrayList<String> _calls = new ArrayList<>();

    private static boolean touch(View view, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        boolean handled = view.onTouchEvent(e);
        // Recycled because MotionEvent.obtain takes events from a shared pool.
        e.recycle();
        return handled;
    }

    @Test
    public void slideBarSnapsDragsToStepsAndSetValueNeverReports() {
        StepSlideBar bar = new StepSlideBar(RuntimeEnvironment.getApplication(), null);
        // The track runs from x 12 to 212 (thumb radius 12 at mdpi): 2 px a unit over 0..100.
        bar.layout(0, 0, 224, 24);
        // Steps of 5 over 0..100 make values snap to multiples of 5, so setValue(12) reads back as
        // 10.
        bar.setRange(0, 100, 5);
        assertFalse("no delegate: a plain progress bar", touch(bar, MotionEvent.ACTION_DOWN, 50, 12));
        bar.setDelegate(new StepSlideBar.Delegate() {
            public void onBeginTouch() { _calls.add("begin"); }
            public void onEndTouch() { _calls.add("end"); }
            public void onUserValueRequest(int value) { _calls.add("value " + value); }
        });
        bar.setValue(12);
        assertEquals(10, bar.getUserValue());

        // x = 12 + 2 * 31 is unit 31 and snaps to 30. The next moves give 33 → 35 and 47 → 45,
        // each reported once between begin and end.
        touch(bar, MotionEvent.ACTION_DOWN, 12 + 2 * 31, 12);
        touch(bar, MotionEvent.ACTION_MOVE, 12 + 2 * 33, 12);
        // Set during the drag, this value is not reported, and the next move still decides the
        // value (45).
        bar.setValue(80);
        touch(bar, MotionEvent.ACTION_MOVE, 12 + 2 * 47, 12);
        assertEquals(45, bar.getUserValue());
        touch(bar, MotionEvent.ACTION_UP, 12 + 2 * 47, 12);
        assertEquals(Arrays.asList("begin", "value 30", "value 35", "value 45", "end"), _calls);

        // A cancelled drag goes back to the value and reports nothing more.
        _calls.clear();
        // x 212 is the track's end, value 100, reported on down. After cancelTouch, the up reports
        // nothing (not even end) and the value returns to 45.
        touch(bar, MotionEvent.ACTION_DOWN, 212, 12);
        bar.cancelTouch();
        touch(bar, MotionEvent.ACTION_UP, 12, 12);
        assertEquals(Arrays.asList("begin", "value 100"), _calls);
        assertEquals(45, bar.getUserValue());
    }

    @Test
    public void cursorPadSendsTheSwipeDirectionOrEnterForATap() {
        SwipeCursorView pad = new SwipeCursorView(RuntimeEnvironment.getApplication(), null);
        pad.layout(0, 0, 200, 200);
        pad.setDelegate(new SwipeCursorView.Delegate() {
            public void onCursorKey(int key) { _calls.add("key " + key); }
        });
        // Each gesture is x0, y0, x1, y1. The 5 px move counts as a tap and gives key 1. The
        // swipes go up, down, left and right along their larger axis and give keys 2 to 5.
        float[][] gestures = {{100, 100, 105, 95}, {100, 150, 110, 40}, {100, 50, 90, 160}, {150, 100, 20, 110}, {20, 100, 180, 80}};
        for (float[] g : gestures) {
            touch(pad, MotionEvent.ACTION_DOWN, g[0], g[1]);
            touch(pad, MotionEvent.ACTION_MOVE, (g[0] + g[2]) / 2, (g[1] + g[3]) / 2);
            touch(pad, MotionEvent.ACTION_UP, g[2], g[3]);
        }
        assertEquals(Arrays.asList("key 1", "key 2", "key 3", "key 4", "key 5"), _calls);
    }
}
