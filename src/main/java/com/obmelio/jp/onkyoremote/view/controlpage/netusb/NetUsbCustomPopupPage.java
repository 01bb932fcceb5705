/*
 * Shows a NetUsbPopupNew as an NcpPopupContent built inside this page's FrameLayout, and sends the
 * popup's status back whenever one of its buttons is pressed. The page observes the popup only
 * while its view is attached. When the popup's content changes, the old frame fades out and is
 * removed while a freshly built frame fades in. The view that should take focus first is kept
 * until the view is attached, or focused at once when content is rebuilt.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.netusb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbPopupNew;
import com.obmelio.jp.onkyoremote.view.AppAnimation;
import com.obmelio.jp.onkyoremote.view.popup.NcpPopupContent;

public class NetUsbCustomPopupPage extends NetUsbPage implements NetUsbPopupNew.NetUsbPopupObserver {
    private NetUsbPopupNew _popup;
    private View _popupFrame;
    private TextView _firstFocus;
    private NcpPopupContent _popupContent;

    public NetUsbCustomPopupPage(Context context, NetUsbPopupNew popup) {
        super(context);
        _popup = popup;
    }

    @Override
    public View createView() {
        View view = inflateResourceLayout(R.layout.layout_netusb_custom_popup);
        createContent((FrameLayout)view);
        return setView(view);
    }

    @Override
    protected void onViewAttached(View v) {
        _popup.addObserver(this);

        // Focus is requested once and the reference dropped, so later re-attachment does not steal
        // focus again.
        if (_firstFocus != null) {
            _firstFocus.requestFocus();
            _firstFocus = null;
        }
    }

    @Override
    protected void onViewDetached(View v) {
        _popup.removeObserver(this);
    }

    /**
     * Each call builds a new frame and content and overwrites _popupFrame, _popupContent and
     * _firstFocus; parent must be this page's FrameLayout.
     */
    protected void createContent(FrameLayout parent) {
        _popupFrame = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_ncp_popup, parent, false);
        TextView titleLabel = (TextView)_popupFrame.findViewById(R.id.title_label);
        LinearLayout contentFrame = (LinearLayout)_popupFrame.findViewById(R.id.content_frame);

        _popupContent = new NcpPopupContent(getContext(), _popup.popupElement());
        _popupContent.setTitleToTextView(titleLabel);
        _firstFocus = _popupContent.makeContentTo(contentFrame);
        _popupContent.setDelegate(new NcpPopupContent.Delegate() {
            @Override
            public void onButtonPressed() {
                _popup.sendStatus();
            }
        });
        parent.addView(_popupFrame);
    }

    @Override
    public void netUsbPopupContentChanged() {
        if (_popupFrame != null) {
            // The old frame and content are captured so that the fade's completion removes the
            // right view. Because createContent below replaces both fields before the fade ends,
            // the identity checks normally leave the new content's fields untouched.
            final NcpPopupContent prevContent = _popupContent;
            final View prevFrame = _popupFrame;
            AppAnimation.alpha(prevFrame, 0f, new AppAnimation.CompletionListener() {
                @Override
                public void onComplete(boolean completed) {
                    ((FrameLayout) getView()).removeView(prevFrame);
                    if (_popupFrame == prevFrame) {
                        _popupFrame = null;
                    }
                    if (_popupContent == prevContent) {
                        _popupContent = null;
                    }
                }
            });
        }
        createContent((FrameLayout)getView());
        // The new frame starts fully transparent and fades up to opaque, overlapping the old
        // frame's fade-out.
        _popupFrame.setAlpha(0f);
        AppAnimation.alpha(_popupFrame, 1f, null);
        // The page is attached whenever it is observing, so focus can be requested immediately
        // here.
        if (_firstFocus != null) {
            _firstFocus.requestFocus();
            _firstFocus = null;
        }
    }
}
