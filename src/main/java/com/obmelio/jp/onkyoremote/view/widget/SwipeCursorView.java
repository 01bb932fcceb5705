/*
 * Turns one gesture into one key code for the delegate. ACTION_DOWN records the start point and
 * arms the gesture with enter. Each move then recomputes the key the finger would send, so onDraw
 * can light it. ACTION_UP sends the key for the final position once and disarms the gesture. _key
 * doubles as the armed flag: KEY_NONE means no gesture is under way, so moves and ups that come
 * after a cancel are ignored.
 */
package com.obmelio.jp.onkyoremote.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Cursor touch pad: a tap sends enter, a swipe sends the direction it went most.
 * Keys: 1 enter, 2 up, 3 down, 4 left, 5 right.
 */
public class SwipeCursorView extends View {
    public interface Delegate {
        void onCursorKey(int key);
    }

    private static final int KEY_NONE = 0;
    private static final int KEY_ENTER = 1;
    private static final int KEY_UP = 2;
    private static final int KEY_DOWN = 3;
    private static final int KEY_LEFT = 4;
    private static final int KEY_RIGHT = 5;

    private Delegate _delegate;
    /**
     * Start point of the current gesture, in view coordinates.
     */
    private float _downX, _downY;
    private int _key = KEY_NONE;
    private final float _density;
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _rect = new RectF();
    private final Path _path = new Path();

    public SwipeCursorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _density = context.getResources().getDisplayMetrics().density;
        _paint.setTextAlign(Paint.Align.CENTER);
        _paint.setTextSize(16 * _density);
    }

    public void setDelegate(Delegate delegate) {
        _delegate = delegate;
    }

    /**
     * Moves shorter than 24 dp count as a tap.
     */
    private int keyFor(float dx, float dy) {
        // The threshold applies to the larger axis, so a diagonal move of 20 dp by 20 dp still
        // counts as enter.
        if (Math.max(Math.abs(dx), Math.abs(dy)) < 24 * _density) {
            return KEY_ENTER;
        } else if (Math.abs(dx) > Math.abs(dy)) {
            return dx > 0 ? KEY_RIGHT : KEY_LEFT;
        } else {
            return dy > 0 ? KEY_DOWN : KEY_UP;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            _downX = event.getX();
            _downY = event.getY();
            _key = KEY_ENTER;
            if (getParent() != null) {
                // Stops a scrolling parent from taking over the swipe.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (_key != KEY_NONE) {
                _key = keyFor(event.getX() - _downX, event.getY() - _downY);
            }
            break;
        case MotionEvent.ACTION_UP:
            if (_key != KEY_NONE) {
                // The key is recomputed from the up position rather than read from _key, so the
                // key sent matches where the finger left the pad.
                int key = keyFor(event.getX() - _downX, event.getY() - _downY);
                _key = KEY_NONE;
                // Without a delegate the gesture still completes and redraws, but no key is sent
                // anywhere.
                if (_delegate != null) {
                    _delegate.onCursorKey(key);
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            _key = KEY_NONE;
            break;
        }
        // Redraws after every event so the highlight follows the finger. While the view is
        // enabled, every event is consumed.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float r = 12 * _density;
        _rect.set(0, 0, w, h);
        _paint.setColor(isEnabled() ? 0xFF3A3F47 : 0xFF5A5A5A);
        canvas.drawRoundRect(_rect, r, r, _paint);
        // Arrows at the edges and "OK" in the middle; the key the finger would send is lit.
        float a = Math.min(w, h) / 10;
        // Each tip sits near its own edge, and (dx, dy) points back into the pad.
        arrow(canvas, KEY_UP, w / 2, a, 0, 1, a);
        arrow(canvas, KEY_DOWN, w / 2, h - a, 0, -1, a);
        arrow(canvas, KEY_LEFT, a, h / 2, 1, 0, a);
        arrow(canvas, KEY_RIGHT, w - a, h / 2, -1, 0, a);
        _paint.setColor(_key == KEY_ENTER ? 0xFF2A8CE0 : 0xFF70757D);
        canvas.drawCircle(w / 2, h / 2, 2 * a, _paint);
        _paint.setColor(Color.WHITE);
        canvas.drawText("OK", w / 2, h / 2 - (_paint.ascent() + _paint.descent()) / 2, _paint);
    }

    /**
     * A triangle with its tip at (x, y), opening toward (dx, dy).
     */
    private void arrow(Canvas canvas, int key, float x, float y, float dx, float dy, float a) {
        _path.reset();
        _path.moveTo(x, y);
        // The base corners lie a along the opening direction and a to each side, which gives a
        // right-angled tip. For up, a tip at (x, a) gives corners at (x - a, 2a) and (x + a, 2a).
        _path.lineTo(x + dx * a - dy * a, y + dy * a - dx * a);
        _path.lineTo(x + dx * a + dy * a, y + dy * a + dx * a);
        _path.close();
        _paint.setColor(_key == key ? 0xFF2A8CE0 : 0xFFB0B5BD);
        canvas.drawPath(_path, _paint);
    }
}
