/*
 * Holds the current NCP popup element and tells registered observers each time a non-null element
 * is set. The holder class fans one call out to every observer; sendStatus does nothing here and
 * is overridden by subclasses that send the popup back to the receiver.
 */
package com.obmelio.jp.onkyoremote.app.netusb;

import com.obmelio.jp.onkyoremote.app.ncppop.NcpElement;
import com.obmelio.jp.onkyoremote.app.ncppop.NcpPopup;
import com.obmelio.jp.onkyoremote.util.GenericsObserver;

public class NetUsbPopupNew {
    public interface NetUsbPopupObserver {
        void netUsbPopupContentChanged();
    }

    /**
     * Package-private, so other classes in this package can read the element directly.
     */
    NcpPopup _popup;
    private NetUsbPopupObserverHolder _netUsbPopupObserverHolder;

	protected NetUsbPopupNew() {
        _netUsbPopupObserverHolder = new NetUsbPopupObserverHolder();
    }

    public void addObserver(NetUsbPopupObserver observer) {
        _netUsbPopupObserverHolder.add(observer);
    }
    public void removeObserver(NetUsbPopupObserver observer) {
        _netUsbPopupObserverHolder.remove(observer);
    }
    private void callContentChanged() {
        _netUsbPopupObserverHolder.netUsbPopupContentChanged();
    }

    public static NetUsbPopupNew create() { return new NetUsbPopupNew(); }

    public boolean isOverlay() {
       return _popup != null && _popup.type() == NcpElement.PopupTypeEnum.OVERLAY;
    }

    public NcpPopup popupElement() { return _popup; }
    public void setPopupElement(NcpPopup popupElement) {
        _popup = popupElement;
        // Setting null clears the popup without notifying observers.
        if (_popup != null) {
            callContentChanged();
        }
    }

    class NetUsbPopupObserverHolder extends GenericsObserver<NetUsbPopupObserver> implements NetUsbPopupObserver {
        @Override
        public void netUsbPopupContentChanged() {
            // Each registered observer returned by enumerate gets the call.
            for (NetUsbPopupObserver observer : this.enumerate()) {
                observer.netUsbPopupContentChanged();
            }
        }
    }

    /**
     * Base popups send nothing; subclasses such as the custom popup build and send NCP.
     */
    public void sendStatus() {
    }
}
