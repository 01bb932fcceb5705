/*
 * Callback notified when a popup closes.
 */
package com.obmelio.jp.onkyoremote.view.popup;

public interface PopupCloseDelegate {
    /**
     * close 時のイベントを受け取るためのメソッド。
     */
    void onClosed();
}
