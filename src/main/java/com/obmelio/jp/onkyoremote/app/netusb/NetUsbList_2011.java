/*
 * Tracks the receiver's NET/USB browsing state from incoming ISCP messages and drives it with
 * outgoing commands. receiveMessage routes NLT title, NLS list row, NMD iPod mode, NPU, NKY and
 * NCP messages to handlers, and passes every other message to the player. The title handler
 * decides the current service, screen and active directory, then tells observers through
 * callServiceChanged and callUiChanged with a direction. selectNetworkService sends NSV and sets
 * flags that later title messages read, so the effect of a selection depends on the titles that
 * follow it. THIS_DEVICE is shown to observers while the receiver itself reports DLNA or NET_TOP.
 */
package com.obmelio.jp.onkyoremote.app.netusb;

import android.util.Log;

import com.obmelio.jp.onkyoremote.app.deviceinfo.NetTopServiceInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.UsbServiceInfo;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpCommand;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpParameter;
import com.obmelio.jp.onkyoremote.app.ncppop.NcpElement;
import com.obmelio.jp.onkyoremote.app.ncppop.NcpParser;
import com.obmelio.jp.onkyoremote.app.ncppop.NcpPopup;

public class NetUsbList_2011 extends NetUsbList {
    private static final String TAG = "<NetUsbList_2011>";

    /**
     * Created once and reused: it is the starting login service and the fallback when a title
     * names a service that no lookup finds.
     */
    private NetTopServiceInfo _netTopService;
    /**
     * Last service other than NET_TOP that was entered; compared in the title handler to clear
     * _canSwitchToPlayback only on a real change, and required non-null before
     * selectNetworkService runs its leave-THIS_DEVICE branch.
     */
    private NetworkServiceInfo _lastLoginService;
    private NetworkServiceInfo _loginService;
    private NetUsbMenuDirectory _activeDirectory;
    /**
     * Starts as LIST; set from each title, or forced to POPUP, KEYBOARD or PLAYBACK by the
     * handlers.
     */
    private UiType _currentUi;
    /**
     * Set when a PLAYBACK title arrives; cleared on a change to a new non-NET_TOP service, at
     * layer 1 of USB memory, and when THIS_DEVICE is left for NET_TOP or DLNA.
     */
    private boolean _canSwitchToPlayback;
    /**
     * Set when THIS_DEVICE is chosen; the next NET_TOP title seen while on THIS_DEVICE stops the
     * player once and clears it.
     */
    private boolean _sendStopAfterSwitchToDlna;
    /**
     * While set, DLNA titles with a PLAYBACK screen are dropped; the first other title clears it.
     */
    private boolean _ignoreDlnaPlayback;
    /**
     * Kept to give the keyboard its title and to be replayed through the title handler when the
     * iPod mode changes.
     */
    private IscpParameter _lastNltParam;
    /**
     * UNKNOWN until an NMD message arrives, which usbDeviceStatus reports as MEMORY.
     */
    private IpodMode _iPodMode = IpodMode.UNKNOWN;

    private NetUsbPlayer _player;
    private NetUsbPopupOld _popup;
    private NetUsbKeyboard _keyboard;

    private UsbServiceInfo _usbServiceFront;
    private UsbServiceInfo _usbServiceRear;

    protected NetUsbList_2011(Iscp iscp) {
        super(iscp);
        _currentUi = UiType.LIST;
        _netTopService = NetTopServiceInfo.create();
        _loginService = _netTopService;
        _player = NetUsbPlayer.create(iscp, this);
        _popup = NetUsbPopupOld.create(iscp);
        _keyboard = NetUsbKeyboard.create(iscp);

        // get 2 usb services
        for (SelectorInfo s : iscp.deviceInfo().selectors()) {
            // A selector missing from the device list leaves its field null, so the title
            // handler's fallback then ends on _netTopService.
            if (s.selectorId() == SelectorId.USB_FRONT) {
                _usbServiceFront = UsbServiceInfo.create(NetworkServiceId.USB_FRONT, s.name());
            } else if (s.selectorId() == SelectorId.USB_REAR) {
                _usbServiceRear = UsbServiceInfo.create(NetworkServiceId.USB_REAR, s.name());
            }
        }
    }

    public static NetUsbList_2011 create(Iscp iscp) {
        Log.d(TAG, "create()");
        return new NetUsbList_2011(iscp);
    }

    @Override
    public UsbDeviceType usbDeviceStatus() {
        switch (_iPodMode) {
        default:    return UsbDeviceType.MEMORY;
        case STANDARD:    return UsbDeviceType.IPOD_STANDARD;
        case VIDEO:
        case EXTENDED:    return UsbDeviceType.IPOD_EXTENDED;
        }
    }


	// player 
	@Override
    public NetUsbPlayer player() { return _player; }
	// keyboard 
	@Override
    public NetUsbKeyboard keyboard() { return _keyboard; }
	// menu control 
	@Override
    public NetUsbPopupOld popup() { return _popup; }
	// login
	@Override
    public void selectNetworkService(NetworkServiceInfo service, boolean selectorChanged) {
        // A null service does nothing. The NSV parameter is the service id as two upper-case hex
        // digits followed by "0", so id 10 gives "0A0".
        if (service != null) {
            if (service.serviceId() == NetworkServiceId.THIS_DEVICE) {
                NetworkServiceInfo previous_service = _loginService;

                _sendStopAfterSwitchToDlna = true;
                // THIS_DEVICE has no NSV of its own, so DLNA is requested and the title handler
                // later rewrites its titles as THIS_DEVICE.
                _iscp.send(IscpCommand.NSV, String.format("%02X0", NetworkServiceId.DLNA.id()));

                _loginService = service;
                _lastLoginService = service;

                // don't need to send stop. It is done by parseNetUsbListTitleInfo()
                callServiceChanged(_loginService, previous_service);
            } else {
                if (_lastLoginService != null &&
                    _loginService != null &&
                    _loginService.serviceId() == NetworkServiceId.THIS_DEVICE) {
                    // Clearing the login service makes the next title count as a service change,
                    // so a new service and directory are chosen from it.
                    _loginService = null;
                    _player.resetContentInfo();

                    // ignore "DLNA/Playback" or "NET_TOP/Playback"
                    switch (service.serviceId()) {
                    case NET_TOP:
                    case DLNA:
                        _ignoreDlnaPlayback = true;
                        _canSwitchToPlayback = false;
                        break;
                    default:
                        break;
                    }

                    // "RETURN" twice to make sure we got top state of NET/USB
                    switch (service.serviceId()) {
                    case NET_TOP:
                        sendNetControl("RETURN");
                        sendNetControl("RETURN");
                        break;
                    }
                }
                // Other services are announced to observers only when the receiver's title reports
                // them.
                _iscp.send(IscpCommand.NSV, String.format("%02X0", service.serviceId().id()));
            }
        }
    }
    // query current service
	@Override
    public NetworkServiceInfo currentService() {
        return _loginService;
    }

    // query current ui
    @Override
    public UiType currentUi() {
        return _currentUi;
    }
    // query if can go back to parent directory
    @Override
    public boolean canBack() {
        boolean ret = false;

        // No login service gives false. On USB, back is refused at list level 1 or lower and on
        // the iPod standard playback screen; on other services it is allowed except on NET_TOP.
        if (_loginService != null) {
            switch (_loginService.serviceId()) {
            case USB_FRONT:
            case USB_REAR:
                if ((_currentUi == UiType.LIST && activeDirectory().level() <= 1) ||
                    (usbDeviceStatus() == UsbDeviceType.IPOD_STANDARD &&
                     _currentUi == UiType.PLAYBACK)) {
                    ; // no
                } else {
                    ret = true;
                }
                break;
            default:
                if (_loginService.serviceId() != NetworkServiceId.NET_TOP) {
                    ret = true;
                }
                break;
            }
        }
        return ret;
    }
	// query active directory
    @Override
    public NetUsbDirectory activeDirectory() {
        return _activeDirectory;
    }
	// select list
    @Override
    public void selectItemAt(int index) {
        // Only 0 to 9 are sent, the rows of one ten-row block; index 3 sends "L3".
        if (index >= 0 && index < 10) _iscp.send(IscpCommand.NLS, String.format("L%d", index));
    }
	@Override
    public boolean canSwitchToPlayback() {
        boolean ret = false;
        // On NET_TOP the flag is returned as is; elsewhere it is false while a popup, keyboard or
        // playback screen is shown.
        if (_loginService != null && _loginService.serviceId() == NetworkServiceId.NET_TOP) {
            ret = _canSwitchToPlayback;
        } else {
            switch (_currentUi) {
            case POPUP:
            case KEYBOARD:
            case PLAYBACK:
                ret = false;
                break;
            default:
                ret = _canSwitchToPlayback;
                break;
            }
        }

        return ret;
    }
	@Override
    public void switchPlaybackOrList() {
        if (canSwitchToPlayback()) sendNetControl("LIST");
    }

    private boolean isUsbService(NetworkServiceId serviceId) {
        return (serviceId == NetworkServiceId.USB_FRONT ||
                serviceId == NetworkServiceId.USB_REAR);
    }

	@Override
    public void receiveMessage(IscpMessage message) {
        switch (message.command()) {
        case NLT:// list title information
            parseNetUsbListTitleInfo(message.parameter());
            break;

        case NLS:
            parseNetUsbList(message.parameter());
            break;

        case NMD:
            parseIpodModeChange(message.parameter());
            break;

        case NPU: // menu popup
            // On USB in iPod standard mode the screen stays on playback, so NPU popups are
            // dropped.
            if (_loginService != null && isUsbService(_loginService.serviceId()) &&
                usbDeviceStatus() == UsbDeviceType.IPOD_STANDARD) {
                // not available in "iPod Easy Manipulation" mode
                // ignore NPU message
                break;
            }
            // Dropping the custom popup lets this NPU popup take the POPUP screen; an NCP dialog
            // arriving later then builds a new custom popup.
            _customPopup = null;
            if (_currentUi != UiType.POPUP) {
                _currentUi = UiType.POPUP;
                // Observers hear only the switch into POPUP; further NPU messages just update the
                // popup content.
                callUiChanged(UiType.POPUP, Dir.DOWN);
            }
            _popup.receiveNpu(message);
            break;

        case NKY: // keyboard
            if (_currentUi != UiType.KEYBOARD) {
                _currentUi = UiType.KEYBOARD;
                callUiChanged(UiType.KEYBOARD, Dir.DOWN);
            }
            // The keyboard takes its title from the text of the last NLT, if one has arrived.
            if (_lastNltParam != null) {
                _keyboard.resetWithTitle(NetUsbListTitleInfo.parseText(_lastNltParam.toString()));
            }
            _keyboard.receiveMessage(message);
            break;

        case NCP: // XML popup
            parseNcpPopup(message.parameter());
            break;

		default: // otherwise
            _player.receiveMessage(message);
		}
	}

    /**
     * An overlay goes to the observers. A dialog takes the POPUP screen and is answered with the
     * screen and layer it came over; later dialogs while it is shown replace its content.
     */
    private void parseNcpPopup(IscpParameter parameter) {
        // An NCP parameter that does not parse is ignored.
        NcpPopup element = NcpParser.parseNcpPopParam(parameter);
        if (element == null) {
            return;
        }
        if (element.type() == NcpElement.PopupTypeEnum.OVERLAY) {
            callShowOverlayPopup(NetUsbPopupOverlay.create(element));
        } else if (_currentUi == UiType.POPUP && _customPopup != null) {
            _customPopup.setPopupElement(element);
        } else {
            // REPLACE when an NPU popup already holds the screen, otherwise DOWN from the list or
            // playback screen.
            Dir dir = _currentUi == UiType.POPUP ? Dir.REPLACE : Dir.DOWN;
            _customPopup = NetUsbPopupCustom.create(_iscp, this);
            // Layer 0 is used when no directory is active, as on NET_TOP.
            _customPopup.setCurrentUi(_currentUi, _activeDirectory != null ? _activeDirectory.level() : 0);
            _customPopup.setPopupElement(element);
            _currentUi = UiType.POPUP;
            callUiChanged(UiType.POPUP, dir);
        }
    }

    private void parseNetUsbListTitleInfo(IscpParameter parameter) {
        NetUsbListTitleInfo nlt = NetUsbListTitleInfo.create(parameter, true);
        _lastNltParam = parameter;

        // ignore "DLNA/Playback" or "NET_TOP/Playback"
        if (_ignoreDlnaPlayback) {
            // Any title other than DLNA playback ends the ignore period, and that title is
            // processed normally.
            if (nlt.serviceId() == NetworkServiceId.DLNA &&
                nlt.ui() == UiType.PLAYBACK) {
                return;
            }
            _ignoreDlnaPlayback = false;
        }

        // While on THIS_DEVICE, DLNA and NET_TOP titles are rewritten as THIS_DEVICE with count
        // and layer 0, so the check below sees no service change and no list directory is built.
        if (_loginService != null && _loginService.serviceId() == NetworkServiceId.THIS_DEVICE) {
            switch (nlt.serviceId()) {
            case DLNA: // just ignore DLNA service
                nlt.setServiceId(NetworkServiceId.THIS_DEVICE);
                nlt.setCount(0);
                nlt.setLayerIndex(0);
                break;

            case NET_TOP: // need to convert its state to "THIS_DEVICE" state
                if (_sendStopAfterSwitchToDlna) {
                    _sendStopAfterSwitchToDlna = false;
                    // reset the player so no stale metadata remains
                    _player.stop();
                }

                nlt.setServiceId(NetworkServiceId.THIS_DEVICE);
                nlt.setCount(0);
                nlt.setLayerIndex(0);
                break;

            default:
                break;
            }
        }

        boolean service_changed = false;
        boolean ui_changed = false;
        boolean ui_include_ipod_list_title = false;
        NetworkServiceInfo previous_service = _loginService;

        // A null login service, as set when THIS_DEVICE is left, always counts as a change; NONE
        // skips the lookup.
        if (previous_service == null ||
            previous_service.serviceId() != nlt.serviceId()) {
            _loginService = null;
            _activeDirectory = null;

            if (nlt.serviceId() != NetworkServiceId.NONE) {
                _loginService = _iscp.networkServices().findService(nlt.serviceId());
                // fall back to the USB services taken from the selector list
                if (_loginService == null) {
                    if (nlt.serviceId() == NetworkServiceId.USB_FRONT) {
                        _loginService = _usbServiceFront;
                    } else if (nlt.serviceId() == NetworkServiceId.USB_REAR) {
                        _loginService = _usbServiceRear;
                    }
                }
            }
            // After this _loginService is never null, which the later lines rely on when they read
            // its id.
            if (_loginService == null) {
                _loginService = _netTopService;
            }

            // reset _canSwitchToPlayback if service has been changed when in network
            if (_loginService.serviceId() != NetworkServiceId.NET_TOP && // not in network yet
                (_lastLoginService == null ||                            // service has been changed
                 _lastLoginService.serviceId() != _loginService.serviceId())) {
                // NET_TOP never overwrites _lastLoginService, so going up to NET_TOP and back into
                // the same service keeps the playback flag.
                _lastLoginService = _loginService;
                _canSwitchToPlayback = false;
            }

            service_changed = true;
        }

        UiType last_ui = _currentUi;
        Dir dir = Dir.NO_CHANGE;

        // USB memory at layer 1 loses playback availability; for example a title with layer 1
        // clears the flag even if playback was reachable before.
        if (isUsbService(_loginService.serviceId()) &&
            usbDeviceStatus() == UsbDeviceType.MEMORY) {
            if (nlt.layerIndex() == 1) {
                _canSwitchToPlayback = false;
            }
        }

        // A service change always counts as a screen change, even when the screen type is the
        // same.
        if (nlt.ui() != _currentUi || service_changed) {
            _currentUi = nlt.ui();
            ui_changed = true;

            if (nlt.ui() == UiType.PLAYBACK) {
                _canSwitchToPlayback = true;
                _player.synchronize();
            }

            // Entering NET_TOP is UP, leaving it is DOWN, any other service change is REPLACE, and
            // a screen change within one service is decided by the base class.
            if (_loginService.serviceId() == NetworkServiceId.NET_TOP) {
                dir = Dir.UP;
            } else if (previous_service != null &&
                       previous_service.serviceId() == NetworkServiceId.NET_TOP) {
                dir = Dir.DOWN;
            } else if (service_changed) {
                dir = Dir.REPLACE;
            } else {
                dir = super.decideUiModeDirectionFrom(last_ui, nlt.ui());
            }
        }

        // list type ui
        switch (nlt.ui()) {
        case LIST:
        case MENU:
        case MENU_LIST:
            // NET_TOP and THIS_DEVICE have no content list, so after a service change the
            // directory stays null and NLS rows are dropped.
            if (_loginService.serviceId() == NetworkServiceId.NET_TOP ||
                _loginService.serviceId() == NetworkServiceId.THIS_DEVICE) {
            } else {
                // parse content list response
                int active_level = 0;

                if (_activeDirectory != null) {
                    active_level = _activeDirectory.level();
                }
                // layer 1 of an iPod is its top list
                boolean usb_service = isUsbService(_loginService.serviceId());
                // Layer 1 of an iPod is its top list; a screen change there keeps the current
                // directory when its level is still 1.
                ui_include_ipod_list_title = (usb_service &&
                    (usbDeviceStatus() == UsbDeviceType.IPOD_STANDARD ||
                     usbDeviceStatus() == UsbDeviceType.IPOD_EXTENDED) &&
                    nlt.layerIndex() == 1);

                // For example, active level 2 and a title at layer 3 build a new directory, and
                // with no direction set yet the move is DOWN.
                if (service_changed ||
                    (ui_changed &&
                     !ui_include_ipod_list_title) || // not require new directory
                    _activeDirectory == null ||
                    _activeDirectory.level() != nlt.layerIndex()) {
                    _activeDirectory = NetUsbMenuDirectory.create(nlt.text(),
                                                                  nlt.layerIndex(),
                                                                  nlt.ui(),
                                                                  nlt.count());
                    ui_changed = true;
                }
                if (ui_changed && dir == Dir.NO_CHANGE) {
                    // active_level was read before any replacement, so the new layer is compared
                    // with the old directory's level.
                    if (nlt.layerIndex() < active_level) {
                        dir = Dir.UP;
                    } else if (nlt.layerIndex() == active_level) {
                        dir = Dir.REPLACE;
                    } else {
                        dir = Dir.DOWN;
                    }
                }
            }
            break;

        default:
            break;
        }

        // In iPod standard mode the screen is always PLAYBACK whatever the title says; staying on
        // it gives REPLACE.
        if (isUsbService(_loginService.serviceId()) &&
            usbDeviceStatus() == UsbDeviceType.IPOD_STANDARD) {
            // iPod standard
            _currentUi = UiType.PLAYBACK;
            if (last_ui != UiType.PLAYBACK) {
                ui_changed = true;
                dir = Dir.DOWN;
            } else {
                dir = Dir.REPLACE;
            }
        }

        // The service notice is sent before the screen notice, so observers see the new service
        // when the screen changes.
        if (service_changed) {
            callServiceChanged(_loginService, previous_service);
        }

        if (ui_changed) {
            callUiChanged(_currentUi, dir);
        }
    }

    private void parseNetUsbList(IscpParameter parameter) {
        // NLS rows arriving with no active directory are dropped.
        if (_activeDirectory != null) {
            _activeDirectory.parseNetUsbListItem(parameter);
        }
    }

    private void parseIpodModeChange(IscpParameter parameter) {
        // Nothing happens when the mode is unchanged; a change off USB only stores the new mode.
        IpodMode mode = parameter.parseIpodMode();
        IpodMode prev_mode = _iPodMode;

        if (_iPodMode != mode) {
            _iPodMode = mode;
            // reset current status for USB service
            if (_loginService != null) {
                switch (_loginService.serviceId()) {
                case USB_FRONT:
                case USB_REAR:
                    callUsbDeviceChanged(usbDeviceStatus());

                    // Replaying the last title recomputes the screen and directory under the new
                    // mode, for example moving to PLAYBACK when STANDARD starts.
                    if ((prev_mode == IpodMode.STANDARD && _iPodMode == IpodMode.EXTENDED) ||
                        (_iPodMode == IpodMode.STANDARD && _currentUi != UiType.PLAYBACK)) {
                        // force layer status
                        parseNetUsbListTitleInfo(_lastNltParam);
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }
}
