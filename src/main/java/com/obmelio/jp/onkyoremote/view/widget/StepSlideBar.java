/*
 * Keeps two values. _value is the last one set from outside, and _userValue is where the thumb is
 * drawn. Outside a drag the two are equal; during a drag only touches move _userValue, and release
 * copies it into _value. Every value passes through snap, which clamps it to min..max and rounds
 * it to a multiple of the step counted from min. xOf and valueAt map between values and x
 * positions inside the padding, inset by the thumb radius so the thumb never passes the edges.
 */
package com.obmelio.jp.onkyoremote.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal slider over the integer range min..max that moves in whole steps. Only a drag reports
 * to the delegate; setValue never does. With no delegate set it is a plain progress bar: no thumb,
 * no touch.
 */
public class StepSlideBar extends View {
    public interface Delegate {
        void onBeginTouch();
        void onEndTouch();
        void onUserValueRequest(int value);
    }

    public interface ValueFormatter {
        String formatValue(int value);
    }

    private int _min = 0;
    private int _max = 100;
    private float _step = 1.0f;
    private int _value;
    private int _userValue;
    private boolean _inTouch;
    private Delegate _delegate;
    private ValueFormatter _formatter;
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _rect = new RectF();
    private final float _density;

    public StepSlideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        _density = context.getResources().getDisplayMetrics().density;
        _paint.setTextAlign(Paint.Align.CENTER);
        _paint.setTextSize(14 * _density);
    }

    /**
     * A step below 1 (0.5 dB values are counted in half units) moves in single units.
     */
    public void setRange(int min, int max, float step) {
        _min = min;
        // A max below min is raised to min, so the range is never inverted.
        _max = Math.max(min, max);
        _step = step;
        _value = snap(_value);
        // During a drag the finger's value is only re-snapped to the new range; outside a drag it
        // follows the set value.
        _userValue = _inTouch ? snap(_userValue) : _value;
        invalidate();
    }

    /**
     * While a finger is on the bar the thumb stays under it; the value shows again on release.
     */
    public void setValue(int value) {
        _value = snap(value);
        if (!_inTouch) {
            _userValue = _value;
        }
        invalidate();
    }

    public int getUserValue() {
        return _userValue;
    }

    public int getMax() {
        return _max;
    }

    public boolean inTouch() {
        return _inTouch;
    }

    /**
     * Drops the drag in progress without telling the delegate; the rest of the gesture is ignored.
     */
    public void cancelTouch() {
        if (_inTouch) {
            _inTouch = false;
            _userValue = _value;
            invalidate();
        }
    }

    public void setDelegate(Delegate delegate) {
        _delegate = delegate;
        invalidate();
    }

    /**
     * The formatted value shows on the thumb while it is dragged.
     */
    public void setValueIndicator(ValueFormatter formatter) {
        _formatter = formatter;
    }

    private int snap(int value) {
        // The step is rounded to whole units and is at least 1: a step of 0.5 gives 1, and a step
        // of 2.5 gives 3.
        int step = Math.max(1, Math.round(_step));
        int v = Math.min(_max, Math.max(_min, value));
        // Example: min 0, max 100, step 5. A value of 12 gives 12 / 5 = 2.4, which rounds to 2, so
        // 10; a value of 13 gives 2.6, which rounds to 3, so 15.
        v = _min + Math.round((v - _min) / (float)step) * step;
        // Rounding up can pass max when max - min is not a multiple of the step. With min 0, max
        // 10 and step 4, the value 10 rounds to 12, so it is cut back to 10.
        return Math.min(_max, v);
    }

    private float thumbRadius() {
        return 12 * _density;
    }

    private float xOf(int value) {
        float left = getPaddingLeft() + thumbRadius();
        float right = getWidth() - getPaddingRight() - thumbRadius();
        // A zero-width range maps every value to the left end instead of dividing by zero.
        float f = _max > _min ? (value - _min) / (float)(_max - _min) : 0.f;
        return left + (right - left) * f;
    }

    private int valueAt(float x) {
        float left = getPaddingLeft() + thumbRadius();
        float right = getWidth() - getPaddingRight() - thumbRadius();
        // f is clamped to 0..1, so touches beyond either end pick min or max.
        float f = right > left ? (x - left) / (right - left) : 0.f;
        f = Math.min(1.f, Math.max(0.f, f));
        // Example: range 0..100 on a 200 px track. A touch 50 px right of the left end gives f
        // 0.25, so 25, which is then snapped to the step.
        return snap(_min + Math.round(f * (_max - _min)));
    }

    private void track(float x) {
        int v = valueAt(x);
        // The delegate hears only changes, so a drag that stays on one step sends a single
        // request.
        if (v != _userValue) {
            _userValue = v;
            invalidate();
            // _delegate is not null here because onTouchEvent returns early when there is none.
            _delegate.onUserValueRequest(v);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (_delegate == null) {
            return false;
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            if (!isEnabled()) {
                return false;
            }
            _inTouch = true;
            if (getParent() != null) {
                // Keeps a scrolling parent from taking over the horizontal drag in mid-gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // onBeginTouch comes before the first value request, so the delegate sees the start of
            // the drag before any value.
            _delegate.onBeginTouch();
            track(event.getX());
            return true;
        case MotionEvent.ACTION_MOVE:
            if (_inTouch) {
                track(event.getX());
            }
            return _inTouch;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (_inTouch) {
                // On cancel the last tracked value stands; the cancel event's position is not
                // used.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    track(event.getX());
                }
                _inTouch = false;
                // The thumb stays where it was let go until the next setValue.
                _value = _userValue;
                invalidate();
                _delegate.onEndTouch();
            }
            // UP and CANCEL are consumed even when no drag is active, for example after
            // cancelTouch.
            return true;
        }
        return _inTouch;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height wraps the thumb plus the vertical padding. The width is whatever the parent
        // gives, or the suggested minimum.
        int h = (int)(2 * thumbRadius()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A disabled bar draws everything at reduced alpha.
        int alpha = isEnabled() ? 255 : 96;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2.f;
        float half = 2 * _density;
        // Track, then the filled part from zero (or the nearer end of the range) to the value.
        _paint.setColor(Color.GRAY);
        _paint.setAlpha(alpha);
        _rect.set(xOf(_min), cy - half, xOf(_max), cy + half);
        canvas.drawRoundRect(_rect, half, half, _paint);
        float x = xOf(_userValue);
        // Examples: the range -80..18 fills outward from 0 in either direction, and the range
        // 10..50 fills from 10.
        float zero = xOf(snap(0));
        _paint.setColor(0xFF2A8CE0);
        // setColor also replaces the alpha, so the alpha is set again after every color change.
        _paint.setAlpha(alpha);
        _rect.set(Math.min(zero, x), cy - half, Math.max(zero, x), cy + half);
        canvas.drawRect(_rect, _paint);
        if (_delegate == null) {
            return;
        }
        float r = thumbRadius();
        String text = (_inTouch && _formatter != null) ? _formatter.formatValue(_userValue) : null;
        // The thumb widens into a pill to fit the text, but it is never narrower than a circle of
        // radius r.
        float w = text != null ? Math.max(r, _paint.measureText(text) / 2 + 6 * _density) : r;
        _rect.set(x - w, cy - r, x + w, cy + r);
        _paint.setColor(_inTouch ? 0xFF2A8CE0 : 0xFF7FB8EA);
        _paint.setAlpha(alpha);
        canvas.drawRoundRect(_rect, r, r, _paint);
        if (text != null) {
            _paint.setColor(Color.WHITE);
            // Shifting by half of ascent + descent centers the text vertically on cy.
            canvas.drawText(text, x, cy - (_paint.ascent() + _paint.descent()) / 2, _paint);
        }
    }
}
