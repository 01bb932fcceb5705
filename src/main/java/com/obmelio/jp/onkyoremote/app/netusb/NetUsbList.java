/*
 * Holds what every NET/USB list version shares: the Iscp link, the custom popup and an observer
 * set. Subclasses implement the abstract queries and receiveMessage. They report events through
 * the protected call* methods, each of which loops over the observers. The cursor, select and
 * return keys all go through sendNetControl, which looks up the current zone at the moment of
 * sending. decideUiModeDirectionFrom gives subclasses one fixed rule for the direction passed with
 * netUsbUiChanged.
 */
package com.obmelio.jp.onkyoremote.app.netusb;

import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;
import com.obmelio.jp.onkyoremote.util.GenericsObserver;

/**
 * NET/USB browsing state of the receiver: the service logged in, the kind of screen it shows and
 * the USB device. The subclasses read the messages of one model year; this base tells observers and
 * sends the receiver's net-control keys through the current zone.
 */
public abstract class NetUsbList {
    /** The screen the receiver shows; id() is its code in NLT and in the NCP header. */
    public enum UiType {
        LIST(0),
        MENU(1),
        PLAYBACK(2),
        POPUP(3),
        KEYBOARD(4),
        MENU_LIST(5);

        /**
         * NetUsbListTitleInfo matches the UI digit of an NLT against this value through id().
         */
        private final int _id;

        UiType(int id) {
            _id = id;
        }

        public int id() {
            return _id;
        }
    }

    /** Which way a page change goes: deeper (DOWN), back (UP) or sideways (REPLACE). */
    public enum Dir {
        NO_CHANGE,
        UP,
        DOWN,
        REPLACE
    }

    public enum UsbDeviceType {
        NONE,
        MEMORY,
        IPOD_STANDARD,
        IPOD_EXTENDED
    }

    public interface NetUsbListObserver {
        void netUsbServiceError(String sid, String serviceError);

        void netUsbServiceChanged(NetworkServiceInfo oldService, NetworkServiceInfo newService);

        void usbDeviceChanged(UsbDeviceType deviceType);

        void netUsbTimeout(NetUsbDirectory directory);

        void netUsbUiChanged(UiType uiType, Dir directionType);

        void netUsbShowOverlayPopup(NetUsbPopupNew popup);
    }

    /**
     * The link that every send goes through. Subclasses also read the current zone and the network
     * services from it.
     */
    protected Iscp _iscp;
    /** The NCP dialog the POPUP screen shows; null while it shows an NPU popup. */
    protected NetUsbPopupCustom _customPopup;
    /**
     * Observers are notified in the order enumerate() yields them, by the call* helpers below.
     */
    private final GenericsObserver<NetUsbListObserver> _observers = new GenericsObserver<>();

    protected NetUsbList(Iscp iscp) {
        _iscp = iscp;
    }

    public abstract UsbDeviceType usbDeviceStatus();

    public abstract NetUsbPlayer player();

    public abstract NetUsbKeyboard keyboard();

    public abstract NetUsbPopupOld popup();

    public abstract void selectNetworkService(NetworkServiceInfo service, boolean selectorChanged);

    public abstract NetworkServiceInfo currentService();

    public abstract UiType currentUi();

    public abstract boolean canBack();

    public abstract NetUsbDirectory activeDirectory();

    public abstract void selectItemAt(int index);

    public abstract boolean canSwitchToPlayback();

    public abstract void switchPlaybackOrList();

    public abstract void receiveMessage(IscpMessage message);

    /** A zone chose an input; the lists that follow the input override this. */
    public void selectorSelected(SelectorId selectorId, ZoneDevice zone, boolean current) {
    }

    public NetworkServiceId currentServiceId() {
        NetworkServiceInfo service = currentService();
        // A null service maps to NONE, so callers such as appLinkSupport compare ids without a
        // null check.
        return service != null ? service.serviceId() : NetworkServiceId.NONE;
    }

    /** True when the current service has a phone app to open; only Spotify has one. */
    public boolean appLinkSupport() {
        return currentServiceId() == NetworkServiceId.SPOTIFY;
    }

    public NetUsbPopupCustom customPopup() {
        return _customPopup;
    }

    public void addObserver(NetUsbListObserver observer) {
        _observers.add(observer);
    }

    public void removeObserver(NetUsbListObserver observer) {
        _observers.remove(observer);
    }

    public void returnLevel() {
        sendNetControl("RETURN");
    }

    public void cursorUp() {
        sendNetControl("UP");
    }

    public void cursorDown() {
        sendNetControl("DOWN");
    }

    public void cursorPageUp() {
        sendNetControl("CHUP");
    }

    public void cursorPageDown() {
        sendNetControl("CHDN");
    }

    public void selectItem() {
        sendNetControl("SELECT");
    }

    protected void sendNetControl(String key) {
        // The zone is looked up on every call, so a key follows a zone change without rebuilding
        // the list. For example, cursorUp sends "UP" as the parameter of the current zone's
        // net-control command.
        _iscp.send(_iscp.currentZone().netControlCommand(), key);
    }

    /** The subclasses pass the new service first; observers get the old one first. */
    protected void callServiceChanged(NetworkServiceInfo newService, NetworkServiceInfo previousService) {
        // Each listener gets the previous service as its first argument.
        for (NetUsbListObserver observer : _observers.enumerate()) {
            observer.netUsbServiceChanged(previousService, newService);
        }
    }

    protected void callUiChanged(UiType uiType, Dir dir) {
        for (NetUsbListObserver observer : _observers.enumerate()) {
            observer.netUsbUiChanged(uiType, dir);
        }
    }

    protected void callUsbDeviceChanged(UsbDeviceType deviceType) {
        for (NetUsbListObserver observer : _observers.enumerate()) {
            observer.usbDeviceChanged(deviceType);
        }
    }

    protected void callServiceError(String sid, String serviceError) {
        for (NetUsbListObserver observer : _observers.enumerate()) {
            observer.netUsbServiceError(sid, serviceError);
        }
    }

    protected void callTimeout(NetUsbDirectory directory) {
        for (NetUsbListObserver observer : _observers.enumerate()) {
            observer.netUsbTimeout(directory);
        }
    }

    protected void callShowOverlayPopup(NetUsbPopupNew popup) {
        for (NetUsbListObserver observer : _observers.enumerate()) {
            observer.netUsbShowOverlayPopup(popup);
        }
    }

    /**
     * Within one service: a popup, the keyboard or playback opens below the list and closes back up
     * to it; any other change replaces the page.
     */
    protected Dir decideUiModeDirectionFrom(UiType from, UiType to) {
        // The checks run in order, so popup and keyboard win over playback. LIST to POPUP gives
        // DOWN, and POPUP to PLAYBACK gives UP because the popup check comes first. PLAYBACK to
        // MENU gives UP, and LIST to MENU gives REPLACE.
        if (from == to) {
            return Dir.NO_CHANGE;
        } else if (to == UiType.POPUP || to == UiType.KEYBOARD) {
            return Dir.DOWN;
        } else if (from == UiType.POPUP || from == UiType.KEYBOARD) {
            return Dir.UP;
        } else if (to == UiType.PLAYBACK) {
            return Dir.DOWN;
        } else if (from == UiType.PLAYBACK) {
            return Dir.UP;
        }
        return Dir.REPLACE;
    }
}
