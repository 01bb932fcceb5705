/*
 * Shows a NetUsbPopupNew element as a centered overlay on a FrameLayout. It fades in from
 * transparent and closes on a tap or, when the element's time is positive, after that delay.
 * showOnParent must run before closeRequest, since close uses the parent and view it stores.
 * Closing removes the view and then notifies the delegate.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.netusb;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbPopupNew;
import com.obmelio.jp.onkyoremote.view.AppAnimation;
import com.obmelio.jp.onkyoremote.view.UiTimer;
import com.obmelio.jp.onkyoremote.view.popup.NcpPopupContent;

public class NetUsbOverlayPopup {
    public static interface Delegate {
        void onClosed(NetUsbOverlayPopup sender);
    }

    /**
     * Number of timer slots in the UiTimer; TIMER_AUTO_CLOSE is the index of the only slot.
     */
    private static final int NUM_TIMER = 1;
    private static final int TIMER_AUTO_CLOSE = 0;
    private Context _context;
    private Delegate _delegate;
    private NetUsbPopupNew _popup;
    private NcpPopupContent _popupContent;
    private UiTimer _timer;
    private ViewGroup _parent;
    private View _view;

    public NetUsbOverlayPopup(Context context, NetUsbPopupNew popup) {
        _context = context;
        _popup = popup;

        _timer = new UiTimer(new Handler(), NUM_TIMER);
    }

    public void setDelegate(Delegate delegate) {
        _delegate = delegate;
    }

    public View getView() {
        return _view;
    }

    public void showOnParent(FrameLayout parent) {
        LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        _parent = parent;
        _view = inflater.inflate(R.layout.layout_netusb_overlay_popup, parent, false);

        TextView titleLabel = (TextView)_view.findViewById(R.id.title_label);
        LinearLayout contentFrame = (LinearLayout)_view.findViewById(R.id.content_frame);

        _popupContent = new NcpPopupContent(_context, _popup.popupElement());
        _popupContent.setTitleToTextView(titleLabel);
        _popupContent.makeContentTo(contentFrame);

        // add view to the parent
        _view.setAlpha(0);

        _view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Cancels the pending auto-close so it cannot fire after the view leaves the
                // window by other means.
                _timer.cancel(TIMER_AUTO_CLOSE);
            }
        });

        _view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeRequest(true);
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        parent.addView(_view, params);

        // show with animation
        AppAnimation.alpha(_view, 1, new AppAnimation.CompletionListener() {
            @Override
            public void onComplete(boolean finished) {
                // close after specified time
                if (_popup.popupElement().time() > 0) {
                    _timer.schedule(TIMER_AUTO_CLOSE, _popup.popupElement().time(), new Runnable() {
                        @Override
                        public void run() {
                            closeRequest(true);
                        }
                    });
                }
            }
        });
    }

    public void closeRequest(boolean animated) {
        // Cancels first so a tap followed by the timer does not start a second close.
        _timer.cancel(TIMER_AUTO_CLOSE);

        if (animated) {
            AppAnimation.alpha(_view, 0, new AppAnimation.CompletionListener() {
                @Override
                public void onComplete(boolean finished) {
                    // Runs whether or not the fade reports it finished.
                    close();
                }
            });
        } else {
            close();
        }
    }

    private void close() {
        _parent.removeView(_view);
        if (_delegate != null) {
            _delegate.onClosed(this);
        }
    }
}
