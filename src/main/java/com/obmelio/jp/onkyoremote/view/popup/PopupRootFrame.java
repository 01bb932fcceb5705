/*
 * Wraps a PopupView's content in a transparent frame that turns a back key press or a touch
 * outside the content into a close request. createView must run first: it builds the frame, gets
 * the content view and its layout params from the popup, and starts the popup's opening on the
 * frame's first layout. Close requests, from the frame or from callers, are passed to the popup.
 */
package com.obmelio.jp.onkyoremote.view.popup;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obmelio.jp.onkyoremote.view.Utils;

public class PopupRootFrame {

    /** popup instance */
    private PopupView _popup;
    /** context */
    private Context _context;
    /** View */
    private ContentFrameLayout _frame;
    /** content view */
    private View _contentView;

    public PopupRootFrame(Context context, PopupView popup) {
        _context = context;
        _popup = popup;
    }

    public View createView() {
        _frame = new ContentFrameLayout(_context);
        // Color 0 is fully transparent, so only the content view is visible.
        _frame.setBackgroundColor(0);

        _contentView = _popup.createPopupContent(_frame);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Lets the popup adjust the wrap-content params, such as position or size, before the
        // content is added.
        _popup.updateLayoutParams(params);
        _frame.addView(_contentView, params);

        // Opening waits for the first layout pass, when the frame and content have their sizes.
        Utils.registerFirstLayoutObserver(_frame, new Utils.FirstLayoutObserver() {
            @Override
            public void onLayout() {
                _popup.beginOpen();
            }
        });
        return _frame;
    }

    /**
     * Null until createView has run.
     */
    public View getView() {
        return _frame;
    }

    public void closeRequest() {
        closeRequest(true);
    }

    public void closeRequest(boolean withAnimation) {
        if (_popup != null) {
            // Does nothing when no popup was given.
            _popup.closeRequest();
        }
    }

    private class ContentFrameLayout extends FrameLayout {
        public ContentFrameLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // With no dispatcher state the back key cannot be tracked, so default handling is
                // used.
                if (getKeyDispatcherState() == null) {
                    return super.dispatchKeyEvent(event);
                }

                // Only the first down of a press is tracked, and it is consumed so the back key
                // goes no further; the close happens on the matching up.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    KeyEvent.DispatcherState state = getKeyDispatcherState();
                    if (state != null) {
                        state.startTracking(event, this);
                    }
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    KeyEvent.DispatcherState state = getKeyDispatcherState();
                    // An up that was not tracked, or was canceled, falls through to default
                    // handling.
                    if (state != null && state.isTracking(event) && !event.isCanceled()) {
                        closeRequest();
                        return true;
                    }
                } else {
                    return super.dispatchKeyEvent(event);
                }
                return super.dispatchKeyEvent(event);
            } else {
                return super.dispatchKeyEvent(event);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int x = (int)event.getX();
            int y = (int)event.getY();

            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                // getX and getY include translation, so the rectangle is where the content
                // currently appears in frame coordinates.
                int cx = (int)_contentView.getX();
                int cy = (int)_contentView.getY();
                Rect contentRect = new Rect(cx, cy, cx + _contentView.getWidth(), cy + _contentView.getHeight());
                // A down inside the content is consumed without closing; a down outside closes the
                // popup.
                if (contentRect.contains(x, y) == false) {
                    // ContentView の外側をタッチした場合
                    closeRequest();
                }
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                // Delivered for touches outside the window, which also close the popup.
                closeRequest();
                return true;
            }
            return super.onTouchEvent(event);
        }

        @Override
        public void sendAccessibilityEvent(int eventType) {
            // Accessibility events are raised on the content view instead of the transparent frame
            // when there is content.
            if (_contentView != null) {
                _contentView.sendAccessibilityEvent(eventType);
            } else {
                super.sendAccessibilityEvent(eventType);
            }
        }
    }
}
