/*
 * Shows a centered popup built from an AppPopup's element. createView inflates the popup frame and
 * lets NcpPopupContent fill in the title and content. It also wires a button delegate that sends
 * the popup's status and then closes the popup. closeRequest passes the AppPopup to
 * AppPopup.resetInstance before the base class closes the view.
 */
package com.obmelio.jp.onkyoremote.view.popup;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.ncppop.AppPopup;

public class AppPopupView extends PopupView {
    private AppPopup _popup;
    private NcpPopupContent _popupContent;

    public AppPopupView(Context context, AppPopup popup) {
        super(context);
        _popup = popup;
    }

    @Override
    public void updateLayoutParams(FrameLayout.LayoutParams params) {
        params.gravity = Gravity.CENTER;
        // Converts 16 dp to pixels for the current display. At a density of 2.0 this gives 32 px,
        // and the int cast drops any fraction, so 16 dp at 1.5 gives 24.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getContext().getResources().getDisplayMetrics());
        params.setMargins(margin, margin, margin, margin);
    }

    public View createView() {
        View popupFrame = inflateResourceLayout(R.layout.layout_ncp_popup);
        TextView titleLabel = (TextView) popupFrame.findViewById(R.id.title_label);
        LinearLayout contentFrame = (LinearLayout)popupFrame.findViewById(R.id.content_frame);
        // _popupContent exists only after createView has run, so the delegate is in place only
        // from then on.
        _popupContent = new NcpPopupContent(getContext(), _popup.popupElement());
        _popupContent.setTitleToTextView(titleLabel);
        _popupContent.makeContentTo(contentFrame);
        _popupContent.setDelegate(new NcpPopupContent.Delegate() {
            @Override
            public void onButtonPressed() {
                // Status goes out before closeRequest hands _popup to AppPopup.resetInstance.
                _popup.sendStatus();
                closeRequest();
            }
        });
        return popupFrame;
    }

    public void closeRequest() {
        AppPopup.resetInstance(_popup);
        super.closeRequest();
    }

}
