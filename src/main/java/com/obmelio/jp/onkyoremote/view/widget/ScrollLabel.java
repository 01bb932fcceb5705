/*
 * Sets up a TextView in its constructor as a single-line marquee that repeats endlessly.
 */
package com.obmelio.jp.onkyoremote.view.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One-line label whose text scrolls round when it is wider than the label. It runs as a selected
 * marquee, so it needs no focus.
 */
public class ScrollLabel extends TextView {
    public ScrollLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A repeat limit of -1 makes the marquee scroll without ever stopping.
        setMarqueeRepeatLimit(-1);
        setSelected(true);
    }
}
