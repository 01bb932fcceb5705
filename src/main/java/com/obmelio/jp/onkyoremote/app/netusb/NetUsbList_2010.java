/*
 * Keeps the state of the network/USB browse screen: the current service, which panel is shown
 * (list, menu, playback, keyboard or popup), the active menu directory and the iPod mode.
 * receiveMessage dispatches ISCP messages by command: NLT title info drives service and panel
 * decisions, NLS items fill the active directory, NST detects playback start, NKY and NPU open the
 * keyboard or popup, and NMD updates the iPod mode, with everything else going to the player.
 * Changes are reported through callServiceChanged, callUiChanged with a panel direction, and
 * callUsbDeviceChanged. Flags carry state between messages: _backToDlnaTop makes each later NLT
 * call returnLevel again until the DLNA top is reached, _delayServiceChanged keeps a held-back
 * service notification from being dropped as a duplicate, and _lastNkyTime keeps the keyboard up
 * for an NLT arriving within 200 ms of an NKY.
 */
package com.obmelio.jp.onkyoremote.app.netusb;

import android.util.Log;

import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.UsbServiceInfo;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;

public class NetUsbList_2010 extends NetUsbList {
    private static final String TAG = "<NetUsbList_2010>";

    /**
     * Starts as the INTERNET_RADIO service in the constructor and is replaced by NLT service ids
     * or explicit selection.
     */
    private NetworkServiceInfo _loginService;
    private UiType _currentUi;
    private int _contentCount;
    /**
     * Rebuilt from NLT for list-like panels and cleared on a service change, so it can be null.
     */
    private NetUsbMenuDirectory _activeDirectory;
    private NetUsbPlayer _player;
    private NetUsbKeyboard _keyboard;
    /**
     * Wall-clock milliseconds of the last NKY, compared against the arrival of the next NLT.
     */
    private long _lastNkyTime;
    /**
     * Set when playback is seen via NLT or NST; cleared on service changes and at USB layer 1.
     */
    private boolean _canSwitchToPlayback;
    /**
     * While set and THIS_DEVICE is current, each NLT triggers another returnLevel until the DLNA
     * top level is reached.
     */
    private boolean _backToDlnaTop;
    /**
     * Set when a service notification is held back, and consumed by the next selectNetworkService
     * so it is not skipped as a duplicate.
     */
    private boolean _delayServiceChanged;
    /**
     * Set when playback starts under THIS_DEVICE; selectorSelected then goes up a level before
     * returning to DLNA.
     */
    private boolean _isThisDevicePlayed;
    /**
     * Built in the constructor from the USB selectors and used when networkServices() has no entry
     * for an NLT's USB service id.
     */
    private UsbServiceInfo _usbServiceFront;
    private UsbServiceInfo _usbServiceRear;
    private IpodMode _ipodMode;
    private NetUsbPopupOld _popup;
    /**
     * Raw text of the last NLT parameter, used to title the keyboard when an NKY arrives.
     */
    private String _lastNltParam;
    private NetUsbListTitleInfo _lastNlt;


    // ========= Public methods =========

    public static NetUsbList_2010 create(Iscp iscp) {
        Log.d(TAG, "create()");
        return new NetUsbList_2010(iscp);
    }

    @Override
    public UsbDeviceType usbDeviceStatus() {
        // VIDEO is reported as IPOD_EXTENDED; UNKNOWN and any other mode fall through to MEMORY.
        switch (_ipodMode) {
            case STANDARD: return UsbDeviceType.IPOD_STANDARD;
            case EXTENDED: return UsbDeviceType.IPOD_EXTENDED;
            case VIDEO: return UsbDeviceType.IPOD_EXTENDED;
        }
        return UsbDeviceType.MEMORY;
    }

    @Override
    public NetUsbPlayer player() {
        return _player;
    }

    @Override
    public NetUsbKeyboard keyboard() {
        return _keyboard;
    }

    @Override
    public NetUsbPopupOld popup() {
        return _popup;
    }

    @Override
    public void selectNetworkService(NetworkServiceInfo service, boolean selectorChanged) {
        if (service == null) {
            return;
        }
        // Asking for INTERNET_RADIO while a service other than DLNA or THIS_DEVICE is current
        // keeps that service and sets the delay flag, so the check below does not skip the
        // notification.
        if (service.serviceId() == NetworkServiceId.INTERNET_RADIO) {
            // DLNA/This device以外が選択中の場合は、現在のサービスのままサービス変更通知を遅延させる
            if (currentService() != null && currentServiceId() != NetworkServiceId.DLNA && currentServiceId() != NetworkServiceId.THIS_DEVICE) {
                service = currentService();
                _delayServiceChanged = true;
            }
        }
        // Moving from DLNA to THIS_DEVICE while below the top level or in playback goes up one
        // level first.
        if (service.serviceId() == NetworkServiceId.THIS_DEVICE) {
            if (_loginService == null || _loginService.serviceId() != NetworkServiceId.THIS_DEVICE) {
                if (_loginService != null && _loginService.serviceId() == NetworkServiceId.DLNA) {
                    // 最上位階層以外の場合は階層を戻る
                    if ((_activeDirectory != null && _activeDirectory.level() > 1) || _currentUi == UiType.PLAYBACK) {
                        returnLevel();

                        // 戻った後に受け取るNLTでさらに最上位まで戻るようにする
                        _backToDlnaTop = true;
                    }
                }

            }
        }
        // The same service id is ignored unless the selector changed or a delayed notification is
        // pending.
        if (!selectorChanged && !_delayServiceChanged && _loginService != null) {
            if (_loginService.serviceId() == service.serviceId()) {
                return;
            }
        }
        _delayServiceChanged = false;

        _loginService = service;
        _canSwitchToPlayback = false;
        // Unlike the other call sites, no previous service is passed here.
        callServiceChanged(_loginService, null);
        callUiChanged(_currentUi, Dir.REPLACE);
    }

    @Override
    public void selectorSelected(SelectorId selectorId, ZoneDevice zone, boolean current) {
        if (!current) {
            return;
        }
        if (selectorId == SelectorId.MUSIC_SERVER) {
            _canSwitchToPlayback = false;
            // Only THIS_DEVICE reacts: it returns to DLNA and restores the panel from the last
            // NLT, or LIST if none arrived yet.
            if (_loginService == null || _loginService.serviceId() != NetworkServiceId.THIS_DEVICE) {
                // 動作しない
            }
            else {
                // This deviceで再生していた場合は階層を戻る
                if (_isThisDevicePlayed) {
                    _isThisDevicePlayed = false;
                    returnLevel();
                }

                _loginService = _iscp.networkServices().findService(NetworkServiceId.DLNA);
                if (_lastNlt != null) {
                    _currentUi = _lastNlt.ui();
                } else {
                    _currentUi = UiType.LIST;
                }
                NetworkServiceInfo prev = _iscp.networkServices().findService(NetworkServiceId.THIS_DEVICE);
                callServiceChanged(_loginService, prev);
                callUiChanged(_currentUi, Dir.REPLACE);
            }
        }
    }

    @Override
    public NetworkServiceInfo currentService() {
        return _loginService;
    }

    @Override
    public UiType currentUi() {
        return _currentUi;
    }

    @Override
    public boolean canBack() {
        // Example: DLNA in LIST at level 1 gives false, and at level 2 gives true; INTERNET_RADIO
        // allows back only from PLAYBACK, POPUP or KEYBOARD, and any other service always allows
        // it.
        if (_loginService == null) {
            return false;
        }
        switch (_loginService.serviceId()) {
            case USB_FRONT:
            case USB_REAR:
            case DLNA:
                if (_currentUi == UiType.LIST && activeDirectory().level() <= 1) {
                    return false;
                }
                break;
            case INTERNET_RADIO:
                if (_currentUi == UiType.PLAYBACK || _currentUi == UiType.POPUP || _currentUi == UiType.KEYBOARD) {
                    return true;
                }
                return false;
        }
        return true;
    }

    @Override
    public NetUsbDirectory activeDirectory() {
        return _activeDirectory;
    }

    @Override
    public void selectItemAt(int position) {
        // TODO: not yet support
    }

    @Override
    public boolean canSwitchToPlayback() {
        if (_currentUi == UiType.PLAYBACK) {
            return false;
        }
        // For INTERNET_RADIO the popup and keyboard panels do not block switching; only the flag
        // decides.
        if (_loginService != null && _loginService.serviceId() == NetworkServiceId.INTERNET_RADIO) {
            return _canSwitchToPlayback;
        }
        switch (_currentUi) {
            case POPUP:
            case KEYBOARD:
            case PLAYBACK:
                return false;
        }
        return _canSwitchToPlayback;
    }

    @Override
    public void switchPlaybackOrList() {
        if (canSwitchToPlayback()) {
            // DISPLAY toggles the receiver's screen; the NST query that follows makes the reply
            // pass through parsePlayStatus and the player.
            sendNetControl("DISPLAY");

            // DISPLAYを送った後にNSTを発行して画面モードを受け取るようにする
            _iscp.sendQuery(IscpCommand.NST);
        }
    }


    // ========= overrides IscpListener =========

    @Override
    public void receiveMessage(IscpMessage msg) {
        // NST has no break, so after parsePlayStatus it falls through to default and also reaches
        // the player; NKY, NPU and NMD are still matched by their own labels although they follow
        // default.
        switch (msg.command()) {
            case NLS:
                parseNetUsbList(msg);
                break;
            case NLT:
                parseNetUsbListTitleInfo(msg);
                break;
            case NST:
                // 再生開始を観測してからプレイヤーにも渡す
                parsePlayStatus(msg);
            default:
                _player.receiveMessage(msg);
                break;
            case NKY:
                // An NKY always opens the keyboard panel, reported as a move down if it was not
                // already shown.
                if (_currentUi != UiType.KEYBOARD) {
                    _currentUi = UiType.KEYBOARD;
                    callUiChanged(UiType.KEYBOARD, Dir.DOWN);
                }
                // The keyboard is re-titled from the most recent NLT before it processes the NKY.
                if (_lastNltParam != null) {
                    _keyboard.resetWithTitle(NetUsbListTitleInfo.parseText(_lastNltParam));
                }
                _keyboard.receiveMessage(msg);

                // NKY直後のNLTでキーボード表示を維持するため受信時刻を記録する
                _lastNkyTime = System.currentTimeMillis();
                break;
            case NPU:
                if (_currentUi != UiType.POPUP) {
                    _currentUi = UiType.POPUP;
                    callUiChanged(UiType.POPUP, Dir.DOWN);
                }
                _popup.receiveNpu(msg);
                break;
            case NMD:
                parseIpodModeChange(msg);
                break;
        }
    }


    // ========= Constructor =========

    private NetUsbList_2010(Iscp iscp) {
        super(iscp);

        // Until the first NLT arrives, the screen assumes internet radio in a list panel with an
        // unknown iPod mode.
        _loginService = _iscp.networkServices().findService(NetworkServiceId.INTERNET_RADIO);
        _currentUi = UiType.LIST;
        _ipodMode = IpodMode.UNKNOWN;

        _player = NetUsbPlayer.create(_iscp, this);
        _popup = NetUsbPopupOld.create(_iscp);
        _keyboard = NetUsbKeyboard.create(_iscp);

        // A selector entry for USB front or rear is turned into a service info named after that
        // selector.
        for (SelectorInfo selector : _iscp.deviceInfo().selectors()) {
            if (selector.selectorId() == SelectorId.USB_FRONT) {
                _usbServiceFront = UsbServiceInfo.create(NetworkServiceId.USB_FRONT, selector.name());
            } else if (selector.selectorId() == SelectorId.USB_REAR) {
                _usbServiceRear = UsbServiceInfo.create(NetworkServiceId.USB_REAR, selector.name());
            }
        }
    }


    // ========= Private methods =========

    private void parseNetUsbListTitleInfo(IscpMessage msg) {
        // The raw text is kept alongside the parsed info for later keyboard titles.
        _lastNltParam = msg.parameter().toString();
        _lastNlt = NetUsbListTitleInfo.create(msg.parameter(), true);

        processNetUsbListTitleInfo(_lastNlt);
    }

    private void processNetUsbListTitleInfo(NetUsbListTitleInfo nlt) {
        NetworkServiceInfo preService = _loginService;

        boolean serviceChanged = false;
        // A change is only counted when there was no service or the id differs; an NLT reporting
        // DLNA while THIS_DEVICE is current does not count, so THIS_DEVICE stays current.
        if (preService == null ||
                (preService.serviceId() != nlt.serviceId() &&
                        !(preService.serviceId() == NetworkServiceId.THIS_DEVICE && nlt.serviceId() == NetworkServiceId.DLNA))) {
            NetworkServiceInfo service = null;
            _activeDirectory = null;

            // NLTのサービスIDから選択中のnetwork serviceを確定する
            if (nlt.serviceId() != NetworkServiceId.NONE) {
                // The known service list is tried first, then the USB services built from
                // selectors.
                service = _iscp.networkServices().findService(nlt.serviceId());
                if (service == null) {
                    switch (nlt.serviceId()) {
                        case USB_FRONT:
                            service = _usbServiceFront;
                            break;
                        case USB_REAR:
                            service = _usbServiceRear;
                            break;
                    }
                }
            }
            // A NONE or unresolved id falls back to the INTERNET_RADIO service.
            if (service == null) {
                service = _iscp.networkServices().findService(NetworkServiceId.INTERNET_RADIO);
            }
            _canSwitchToPlayback = false;
            _loginService = service;
            serviceChanged = true;
        }

        boolean uiChanged = false;

        // パネル変更の向きを判定
        UiType prevUi = _currentUi;
        Dir dir = Dir.NO_CHANGE;

        if (_loginService != null) {
            switch (_loginService.serviceId()) {
                case USB_FRONT:
                case USB_REAR:
                    // With an iPod in standard mode, USB title info is always treated as the
                    // playback panel.
                    if (usbDeviceStatus() == UsbDeviceType.IPOD_STANDARD) {
                        // iPod standardの曲選択中はそのままPLAYBACKだと思う
                        nlt.setUi(UiType.PLAYBACK);
                    }

                    // USB Menu移動
                    if (nlt.layerIndex() == 1) {
                        // Layer1は切り替え不可になる
                        _canSwitchToPlayback = false;
                    }
                    break;
            }
        }
        // Example: NKY at 1000 ms and NLT at 1150 ms gives 150 < 200, so the keyboard stays; an
        // NLT at 1250 ms uses its own panel.
        if (_currentUi == UiType.KEYBOARD) {
            if (System.currentTimeMillis() - _lastNkyTime < 200) {
                // NKY受信直後のNLTではキーボード表示のままとする
                nlt.setUi(UiType.KEYBOARD);
            }
        }

        // A service change forces a panel update even when the panel type is unchanged; entering
        // PLAYBACK also resyncs the player.
        if (nlt.ui() != _currentUi || serviceChanged) {
            _currentUi = nlt.ui();
            uiChanged = true;
            if (nlt.ui() == UiType.PLAYBACK) {
                _canSwitchToPlayback = true;
                _player.synchronize();
            }
            if (serviceChanged) {
                // A service change into internet radio, DLNA or USB replaces the panel; otherwise,
                // leaving internet radio for another service moves down.
                if (_loginService != null &&
                        (_loginService.serviceId() == NetworkServiceId.INTERNET_RADIO ||
                                _loginService.serviceId() == NetworkServiceId.DLNA ||
                                _loginService.serviceId() == NetworkServiceId.USB_FRONT ||
                                _loginService.serviceId() == NetworkServiceId.USB_REAR)) {
                    dir = Dir.REPLACE;
                }
                else if (preService != null && preService.serviceId() == NetworkServiceId.INTERNET_RADIO) {
                    dir = Dir.DOWN;
                }
                else {
                    dir = Dir.REPLACE;
                }
            }
            else if (_loginService != null && _loginService.serviceId() == NetworkServiceId.INTERNET_RADIO) {
                dir = Dir.UP;
            }
            else {
                // The base class picks the direction from the previous and new panel types.
                dir = super.decideUiModeDirectionFrom(prevUi, nlt.ui());
            }
        }

        switch (nlt.ui()) {
            case LIST:
            case MENU:
            case MENU_LIST:
                int prevLevel = 0;
                if (_activeDirectory != null) {
                    prevLevel = _activeDirectory.level();
                }

                // Directory生成
                if (serviceChanged || uiChanged || _activeDirectory == null || _activeDirectory.level() != nlt.layerIndex()) {
                    _activeDirectory = NetUsbMenuDirectory.create(nlt.text(), nlt.layerIndex(), nlt.ui(), nlt.count());
                    uiChanged = true;
                }

                // 前回の階層とのレベルでパネル変更方向を判定する
                if (uiChanged && dir == Dir.NO_CHANGE) {
                    if (nlt.layerIndex() < prevLevel) {
                        dir = Dir.UP;
                    } else if (nlt.layerIndex() == prevLevel) {
                        dir = Dir.REPLACE;
                    } else {
                        dir = Dir.DOWN;
                    }
                }
                break;
        }

        // dir:これまでにパネル変更が検知されている場合その変更向き、初期値は変更ナシ
        // uiChanged:パネルが変わったか
        // serviceChanged:NetworkServiceが変わったか
        if (!_iscp.currentZone().selectorChanging()) {
            if (serviceChanged) {
                callServiceChanged(_loginService, preService);
            }
            if (uiChanged) {
                // Panel changes are not reported while THIS_DEVICE is current.
                if (_loginService != null && _loginService.serviceId() != NetworkServiceId.THIS_DEVICE) {
                    callUiChanged(nlt.ui(), dir);
                }
            }
        }
        else {
            if (serviceChanged) {
                // セレクタ変更中はサービス変更通知を遅延させる
                _delayServiceChanged = true;
            }
        }

        // This deviceへの切り替え時は、DLNAの最上位階層に戻るまで階層を戻る
        if (_loginService != null && _loginService.serviceId() == NetworkServiceId.THIS_DEVICE && _backToDlnaTop) {
            // The flag stays set, so each returnLevel produces another NLT that repeats this check
            // until the list is at level 1 or below and not in playback.
            if (_currentUi == UiType.PLAYBACK || (_activeDirectory != null && _activeDirectory.level() > 1)) {
                returnLevel();
            } else {
                _backToDlnaTop = false;
            }
        }
    }

    private void parseNetUsbList(IscpMessage msg) {
        // NLS items arriving before any list-like NLT are dropped.
        if (_activeDirectory != null) {
            _activeDirectory.parseNetUsbListItem(msg.parameter());
        }
    }

    private void parsePlayStatus(IscpMessage msg) {
        String status = msg.parameter().toString();
        // Only three-character statuses are read; a first character of P or p is treated as
        // playback start.
        if (status.length() != 3) {
            return;
        }

        // 再生開始を検知したら再生画面に切り替える
        switch (status.charAt(0)) {
        case 'P':
        case 'p':
            if (_currentUi != UiType.PLAYBACK) {
                _canSwitchToPlayback = true;
                _currentUi = UiType.PLAYBACK;
                callUiChanged(UiType.PLAYBACK, Dir.DOWN);
            }
            // Remembered so that selecting the music server later first leaves the playback level.
            if (currentServiceId() == NetworkServiceId.THIS_DEVICE) {
                _isThisDevicePlayed = true;
            }
            break;
        }
    }

    private void parseIpodModeChange(IscpMessage msg) {
        IpodMode mode = msg.parameter().parseIpodMode();
        // Only an actual mode change is handled, and it is reported only while a USB service is
        // current.
        if (_ipodMode != mode) {
            _ipodMode = mode;
            if (_loginService != null) {
                switch (_loginService.serviceId()) {
                    case USB_FRONT:
                    case USB_REAR:
                        // USB選択中はデバイス種別の変更を通知する
                        callUsbDeviceChanged(usbDeviceStatus());
                        break;
                }
            }
        }
    }
}
