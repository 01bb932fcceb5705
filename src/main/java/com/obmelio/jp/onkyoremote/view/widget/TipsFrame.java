/*
 * Draws a rounded balloon whose vertical padding leaves room for a triangular arrow above or below
 * it. show hides the frame and waits for the background's first layout. place then measures the
 * target relative to the background, puts the frame below the target if it fits there and above it
 * otherwise, clamps it horizontally inside the background and fades it in. close marks the frame
 * closed, which also stops a pending place, and fades the frame out before calling the delegate.
 */
package com.obmelio.jp.onkyoremote.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.obmelio.jp.onkyoremote.view.Utils;

/**
 * Balloon around its child views, with an arrow pointing at a target view. The arrow room is kept
 * as padding above and below the balloon.
 */
public class TipsFrame extends FrameLayout {
    public interface Delegate {
        void onClosed(TipsFrame sender, boolean isUserAction);
    }

    private Delegate _delegate;
    private boolean _closed;
    private boolean _arrowUp;
    /**
     * Stays -1 until the frame is placed; onDraw draws no arrow before then.
     */
    private float _arrowX = -1;
    private final float _arrow;
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _rect = new RectF();
    private final Path _path = new Path();

    public TipsFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        _arrow = 10 * context.getResources().getDisplayMetrics().density;
        int pad = (int)(12 * context.getResources().getDisplayMetrics().density);
        // The arrow height is added to the top and bottom padding, so the children sit inside the
        // rounded body, which onDraw insets by the same amount.
        setPadding(pad, pad + (int)_arrow, pad, pad + (int)_arrow);
        _paint.setColor(0xF0303848);
        // FrameLayout skips onDraw by default; this turns drawing back on for the balloon.
        setWillNotDraw(false);
    }

    public void setDelegate(Delegate delegate) {
        _delegate = delegate;
    }

    /**
     * Places the balloon in background below the target, or above it when there is no room below.
     * The background need not be laid out yet: placing waits for its first layout.
     */
    public void show(final FrameLayout background, final View targetView) {
        // INVISIBLE, not GONE, keeps the frame in layout, so place can read its width and height.
        setVisibility(View.INVISIBLE);
        Utils.registerFirstLayoutObserver(background, new Utils.FirstLayoutObserver() {
            @Override
            public void onLayout() {
                // A close that comes before the first layout leaves the frame unplaced and hidden.
                if (!_closed) {
                    place(background, targetView);
                }
            }
        });
    }

    private void place(FrameLayout background, View targetView) {
        int[] bp = new int[2];
        int[] tp = new int[2];
        background.getLocationInWindow(bp);
        targetView.getLocationInWindow(tp);
        // Both positions are taken in window coordinates and subtracted, which gives the target's
        // center and edges relative to the background.
        float cx = tp[0] - bp[0] + targetView.getWidth() / 2.f;
        float top = tp[1] - bp[1];
        float bottom = top + targetView.getHeight();

        // The frame is centered on the target, then clamped inside the background. Example:
        // background 360, frame 200 and target center 340 give 240, which is clamped to 160. A
        // frame wider than the background gets 0.
        float x = Math.max(0, Math.min(cx - getWidth() / 2.f, background.getWidth() - getWidth()));
        // The frame goes below when its full height fits under the target's bottom. Otherwise it
        // goes above, even when it does not fit there either.
        _arrowUp = bottom + getHeight() <= background.getHeight();
        setX(x);
        setY(_arrowUp ? bottom : top - getHeight());
        // The arrow is kept at least two arrow sizes from each side, so it stays clear of the
        // rounded corners. In the example above, 340 - 160 = 180; with _arrow at 20 px this is
        // clamped to 160.
        _arrowX = Math.max(2 * _arrow, Math.min(cx - x, getWidth() - 2 * _arrow));

        setAlpha(0.f);
        setVisibility(View.VISIBLE);
        animate().alpha(1.f).setDuration(200);
    }

    /**
     * Fades out, then tells the delegate once; later calls do nothing.
     */
    public void close(final boolean byUser) {
        if (_closed) {
            return;
        }
        _closed = true;
        Runnable done = new Runnable() {
            @Override
            public void run() {
                if (_delegate != null) {
                    _delegate.onClosed(TipsFrame.this, byUser);
                }
            }
        };
        // A detached or hidden frame skips the fade and reports at once.
        if (getWindowToken() == null || getVisibility() != View.VISIBLE) {
            done.run();
        } else {
            animate().alpha(0.f).setDuration(200).withEndAction(done);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = _arrow;
        // The body is inset by the arrow height at top and bottom, matching the padding, and its
        // corner radius equals the arrow size.
        _rect.set(0, _arrow, getWidth(), getHeight() - _arrow);
        canvas.drawRoundRect(_rect, r, r, _paint);
        if (_arrowX >= 0) {
            // The arrow's tip is on the frame's outer edge, toward the target, and its base is on
            // the body's edge.
            float y = _arrowUp ? 0 : getHeight();
            float base = _arrowUp ? _arrow : getHeight() - _arrow;
            _path.reset();
            _path.moveTo(_arrowX, y);
            _path.lineTo(_arrowX - _arrow, base);
            _path.lineTo(_arrowX + _arrow, base);
            _path.close();
            canvas.drawPath(_path, _paint);
        }
    }
}
