/*
 * Page that shows only a text message. setMessage may be called before or after createView: the
 * text is kept in a field and pushed to the label whenever the label exists.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.netusb;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obmelio.jp.onkyoremote.R;

public class NetUsbNonControllablePage extends NetUsbPage {
    private String _message;

    private TextView _messageLabel;

    public NetUsbNonControllablePage(Context context) {
        super(context);
    }

    public void setMessage(String message) {
        _message = message;
        // The label is null until createView runs; the stored message is applied then.
        if (_messageLabel != null) {
            _messageLabel.setText(message);
        }
    }

    @Override
    public View createView() {
        View view = inflateResourceLayout(R.layout.layout_netusb_non_controllable);

        _messageLabel = (TextView)view.findViewById(R.id.message_label);
        if (_message != null) {
            _messageLabel.setText(_message);
        }

        return setView(view);
    }
}
