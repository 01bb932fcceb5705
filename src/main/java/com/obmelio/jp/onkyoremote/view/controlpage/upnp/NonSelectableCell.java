/*
 * A list row that takes no selection of its own and hands each touch to the owning directory page
 * instead. initItem must set the owner first; until then every touch goes unhandled.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.upnp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A header or "no result" row of a search: it selects nothing, but its touches go to the owner so
 * that a tap on it closes the search keyboard.
 */
public class NonSelectableCell extends LinearLayout {
    private UpnpMediaDirectoryBase _owner;

    public NonSelectableCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The owner's answer decides whether the touch is consumed. False lets the row's
                // normal touch handling go on.
                return _owner != null && _owner.onMediaItemTouch(v, event);
            }
        });
    }

    public void initItem(UpnpMediaDirectoryBase owner) {
        _owner = owner;
    }
}
