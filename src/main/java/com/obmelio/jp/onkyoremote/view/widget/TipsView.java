/*
 * Shows a popup tip beside a target view. It inflates the popup layout, fills in the title and
 * message, and hands both views to TipsFrame.show. Tapping the frame closes it as a user action,
 * and TipsFrame's close callback is forwarded to the delegate with this TipsView as sender. close
 * needs createTips to have run, because that sets the frame.
 */
package com.obmelio.jp.onkyoremote.view.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.setting.AppSettings;

public class TipsView {
    public interface Delegate {
        void onClosed(TipsView sender, boolean isUserAction);
    }

    private Context _context;
    private FrameLayout _bkgndView;
    private TipsFrame _tipsFrame;
    private AppSettings.AppTips _tips;

    private Delegate _delegate;

    public TipsView(Context context) {
        _context = context;
    }

    /**
     * This overload records the tips entry so tips() can identify the popup; the string overload
     * leaves _tips unchanged.
     */
    public void createTips(View targetView, AppSettings.AppTips tips) {
        _tips = tips;
        createTips(targetView, _context.getResources().getString(tips.titleId()), _context.getResources().getString(tips.messageId()));
    }

    public void createTips(View targetView, String title, String message) {
        LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _bkgndView = (FrameLayout)inflater.inflate(R.layout.layout_popup_tips, null);
        _tipsFrame = (TipsFrame)_bkgndView.findViewById(R.id.tips_frame);

        _tipsFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(true);
            }
        });

        // The delegate is read when the callback fires, so setDelegate may be called after
        // createTips.
        _tipsFrame.setDelegate(new TipsFrame.Delegate() {
            @Override
            public void onClosed(TipsFrame sender, boolean isUserAction) {
                if(_delegate != null) {
                    _delegate.onClosed(TipsView.this, isUserAction);
                }
            }
        });

        TextView label = (TextView)_bkgndView.findViewById(R.id.title_label);
        // A null or empty title hides the label instead of showing a blank line; the message below
        // follows the same rule.
        if(label != null) {
            if(title != null && title.length() > 0) {
                label.setVisibility(View.VISIBLE);
                label.setText(title);
            } else {
                label.setVisibility(View.GONE);
            }
        }

        label = (TextView)_bkgndView.findViewById(R.id.message_label);
        if(label != null) {
            if(message != null && message.length() > 0) {
                label.setVisibility(View.VISIBLE);
                label.setText(message);
            } else {
                label.setVisibility(View.GONE);
            }
        }

        _tipsFrame.show(_bkgndView, targetView);
    }

    public View getView() {
        return _bkgndView;
    }

    public AppSettings.AppTips tips() {
        return _tips;
    }

    public void setDelegate(Delegate delegate) {
        _delegate = delegate;
    }

    /**
     * byUser is passed through to TipsFrame and comes back as isUserAction in the delegate's
     * onClosed.
     */
    public void close(boolean byUser) {
        _tipsFrame.close(byUser);
    }
}
