/*
 * Tracks which network service is current on an older receiver model that has no browse list,
 * keyboard, popup or directory. selectNetworkService and selectorSelected replace _loginService
 * and report the new and previous service through callServiceChanged. Every incoming ISCP message
 * goes straight to the player created in the constructor. The UI is always LIST, going back is
 * always allowed, and switching to playback is never offered.
 */
package com.obmelio.jp.onkyoremote.app.netusb;

import android.util.Log;

import com.obmelio.jp.onkyoremote.app.ZoneDevice;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceId;
import com.obmelio.jp.onkyoremote.app.deviceinfo.NetworkServiceInfo;
import com.obmelio.jp.onkyoremote.app.deviceinfo.SelectorId;
import com.obmelio.jp.onkyoremote.app.iscp.Iscp;
import com.obmelio.jp.onkyoremote.app.iscp.message.IscpMessage;

/// どのNetworkServiceを選択しても、選択したサービスを現在のサービスとするのみ。
/// リスト表示は持たず、メッセージはプレイヤーにのみ渡す。
///
public final class NetUsbList_2008_09 extends NetUsbList
{
    private static final String TAG = "<NetUsbList_2008_09>";

    /**
     * Created once in the constructor with this list as its owner, and the only receiver of
     * incoming messages.
     */
    private NetUsbPlayer _player;
    /**
     * Null until the first selectNetworkService call with a non-null service.
     */
    private NetworkServiceInfo _loginService;
    private boolean _changingToThisDevice;

    public static NetUsbList_2008_09 create(Iscp iscp)
    {
        Log.d(TAG, "create()");
        return new NetUsbList_2008_09(iscp);
    }

    private NetUsbList_2008_09(Iscp iscp)
    {
        super(iscp);

        _player = NetUsbPlayer.create(iscp, this);
    }

    @Override
    public UsbDeviceType usbDeviceStatus()
    {
        return UsbDeviceType.NONE;
    }

    @Override
    public NetUsbPlayer player()
    {
        return _player;
    }

    @Override
    public NetUsbKeyboard keyboard()
    {
        // No keyboard exists for this model, so callers get null here and from popup() and
        // activeDirectory().
        return null;
    }

    @Override
    public NetUsbPopupOld popup()
    {
        return null;
    }

    @Override
    public void selectNetworkService(NetworkServiceInfo service, boolean selectorChanged)
    {
        // A null service is ignored and the current one is kept.
        if (service == null) {
            return;
        }
        // Duplicate suppression: selecting the service already current sends no notification
        // unless the selector itself changed, in which case the same service is reported again.
        if (!selectorChanged && _loginService != null) {
            if (_loginService.serviceId() == service.serviceId()) {
                return;
            }
        }
        // The old value is captured before the overwrite so listeners receive both the new and the
        // previous service.
        NetworkServiceInfo prev = _loginService;
        _loginService = service;

        callServiceChanged(_loginService, prev);
    }

    @Override
    public void selectorSelected(SelectorId selectorId, ZoneDevice zone, boolean current)
    {
        // Only selection in the current zone matters.
        if (!current) {
            return;
        }
        // Choosing MUSIC_SERVER while THIS_DEVICE is current goes up one level and makes DLNA
        // current, reporting THIS_DEVICE as the previous service.
        if (selectorId == SelectorId.MUSIC_SERVER) {
            if (_loginService == null || _loginService.serviceId() != NetworkServiceId.THIS_DEVICE) {
                // 動作しない
            }
            else {
                returnLevel();

                _loginService = _iscp.networkServices().findService(NetworkServiceId.DLNA);
                NetworkServiceInfo prev = _iscp.networkServices().findService(NetworkServiceId.THIS_DEVICE);
                callServiceChanged(_loginService, prev);
            }
        }
    }

    @Override
    public NetworkServiceInfo currentService()
    {
        return _loginService;
    }

    @Override
    public UiType currentUi()
    {
        return UiType.LIST;
    }

    @Override
    public boolean canBack()
    {
        return true;
    }

    @Override
    public NetUsbDirectory activeDirectory()
    {
        return null;
    }

    @Override
    public void selectItemAt(int position)
    {
        // TODO: not supported
    }

    @Override
    public boolean canSwitchToPlayback()
    {
        return false;
    }

    @Override
    public void switchPlaybackOrList()
    {
    }


    @Override
    public void receiveMessage(IscpMessage msg)
    {
        // No message is interpreted here; the player handles all of them.
        _player.receiveMessage(msg);
    }

}
