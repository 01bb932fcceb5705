/*
 * Shows the popup held by the Iscp object's NetUsbList as a page, with a title, then either pairs
 * of labels or a single message, then one button per popup button. The constructor takes the popup
 * from that list. createView inflates the layout, finds the title and content views, and fills
 * them. While the view is attached, the page observes the popup, and each content change rebuilds
 * the whole content frame. A button tap hands its index back to the popup through selectButton.
 * createView must run before any change notification, since updateUi uses the views and resources
 * it sets.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.netusb;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbList;
import com.obmelio.jp.onkyoremote.app.netusb.NetUsbPopupOld;

public class NetUsbPopupPage extends NetUsbPage
        implements NetUsbPopupOld.NetUsbPopupObserver {

    private Iscp _iscp;
    private NetUsbList _netUsbList;
    private NetUsbPopupOld _popup;
    private Resources _res;

    private TextView _titleLabel;
    private LinearLayout _contentFrame;

    public NetUsbPopupPage(Context context, Iscp iscp) {
        super(context);
        _iscp = iscp;
        _netUsbList = iscp.netUsbList();
        _popup = _netUsbList.popup();
    }

    @Override
    public View createView() {
        View view = inflateResourceLayout(R.layout.layout_netusb_popup);
        _titleLabel = (TextView)view.findViewById(R.id.title_label);
        _contentFrame = (LinearLayout)view.findViewById(R.id.content_frame);
        // _res must be set before updateUi runs, because makeLineLabel, makeButton and dp all read
        // it.
        _res = getContext().getResources();
        updateUi();
        return setView(view);
    }

    @Override
    protected void onViewAttached(View view) {
        super.onViewAttached(view);
        _popup.addObserver(this);
    }

    @Override
    protected void onViewDetached(View view) {
        super.onViewDetached(view);
        _popup.removeObserver(this);
    }

    @Override
    public void netUsbPopupContentChanged() {
        updateUi();
    }

    private void updateUi() {
        _titleLabel.setText(_popup.title());
        // Clearing first makes every update a full rebuild, so rows from an earlier popup state
        // are not left behind.
        _contentFrame.removeAllViews();
        if (_popup.isList()) {
            // Each list line adds two full-width labels, its title aligned left and then its text
            // aligned right, so each entry stacks as title over value.
            for (int i = 0; i < _popup.lineCount(); ++i) {
                NetUsbPopupOld.NetUsbPopupLine line = _popup.lineAt(i);
                _contentFrame.addView(makeLineLabel(line.title(),
                        Gravity.LEFT));
                _contentFrame.addView(makeLineLabel(line.text(),
                        Gravity.RIGHT));
            }
        }
        else {
            _contentFrame.addView(makeLineLabel(_popup.message(),
                    Gravity.LEFT));
        }
        // Buttons are appended after the lines or message in both modes; a count of zero adds
        // none.
        for (int i = 0; i < _popup.buttonCount(); ++i) {
            _contentFrame.addView(makeButton(i));
        }
    }

    private TextView makeLineLabel(String text, int gravity) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextSize(16);
        label.setTextColor(_res.getColor(R.color.ntc_line_text));
        label.setGravity(gravity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(2);
        lp.bottomMargin = dp(2);
        label.setLayoutParams(lp);
        return label;
    }

    private Button makeButton(final int index) {
        Button button = new Button(getContext());
        button.setBackgroundDrawable(
                _res.getDrawable(R.drawable.ntc_button_frame));
        button.setTextColor(_res.getColorStateList(R.color.ntc_button_text));
        button.setTextSize(18);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setText(_popup.buttonText(index));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener captures the final index, so each button reports its own position
                // to the popup, which decides what the selection does.
                _popup.selectButton(index);
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The first button gets a 12dp gap to set it apart from the text above it, and later
        // buttons get 8dp.
        lp.topMargin = (index == 0) ? dp(12) : dp(8);
        lp.bottomMargin = dp(0);
        lp.leftMargin = dp(8);
        lp.rightMargin = dp(8);
        button.setLayoutParams(lp);
        return button;
    }

    /**
     * Scales by the display density and truncates to int; for example, 8dp at density 1.5 gives 12
     * px.
     */
    private int dp(int dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                _res.getDisplayMetrics());
    }
}
