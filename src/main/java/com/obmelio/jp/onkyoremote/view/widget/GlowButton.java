/*
 * Paints an optional glow drawable before the button's own content, and only while the button is
 * pressed. drawableStateChanged forces a redraw on each press and release, so onDraw sees the new
 * pressed state. Text and icons are drawn after the glow and stay on top of it.
 */
package com.obmelio.jp.onkyoremote.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that draws a glow over its background while it is pressed.
 */
public class GlowButton extends Button {
    private Drawable _glow;

    public GlowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGlowDrawable(Drawable glow) {
        _glow = glow;
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (_glow != null && isPressed()) {
            // The bounds are offset by the scroll position because the canvas passed to onDraw is
            // translated by it; this keeps the glow on the visible area.
            _glow.setBounds(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
            _glow.draw(canvas);
        }
        super.onDraw(canvas);
    }
}
