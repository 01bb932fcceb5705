/*
 * Base for the net/USB control pages. It holds the root view that subclasses register through
 * setView in createView, and it closes the soft keyboard against that view or a given one.
 */
package com.obmelio.jp.onkyoremote.view.controlpage.netusb;

import android.content.Context;
import android.view.View;

import com.obmelio.jp.onkyoremote.view.Utils;
import com.obmelio.jp.onkyoremote.view.widget.ControlBase;

public abstract class NetUsbPage extends ControlBase {
    private View _view;

    protected NetUsbPage(Context context) {
        super(context);
    }

    public View getView() {
        return _view;
    }

    /**
     * Returns its argument so createView can end with return setView(view).
     */
    protected View setView(View view) {
        _view = view;
        return _view;
    }

    public void closeInput() {
        closeKeyboard();
    }

    protected void closeKeyboard() {
        // Uses the stored root view, which is null until setView has run.
        Utils.closeKeyboard(getContext(), getView());
    }

    protected void closeKeyboard(View nextFocus) {
        Utils.closeKeyboard(getContext(), nextFocus);
    }
}
