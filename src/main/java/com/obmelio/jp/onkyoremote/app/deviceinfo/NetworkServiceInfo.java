/*
 * Describes one network service a device offers: its id, display name, account, password, and a
 * pair of icons for light and dark backgrounds. Entries come from createThisDevice(), a built-in
 * entry named from a string resource, or from create(), which parses an attribute map and yields
 * null when parsing fails. Subclasses fill the protected fields directly in their own factories.
 * Icons are resolved once when the entry is built and are then only read through the getters.
 */
package com.obmelio.jp.onkyoremote.app.deviceinfo;

import android.graphics.drawable.Drawable;

import com.obmelio.jp.onkyoremote.R;
import com.obmelio.jp.onkyoremote.Resources;

import java.util.HashMap;

public class NetworkServiceInfo {
    protected NetworkServiceId _serviceId;
    protected String _name;
    protected String _account;
    protected String _password;
    private Drawable _iconDarkBack;
    private Drawable _iconLightBack;

    protected NetworkServiceInfo() {
        super();
    }

    static public NetworkServiceInfo createThisDevice() {
        NetworkServiceInfo thisDeviceService = new NetworkServiceInfo();
        thisDeviceService._serviceId = NetworkServiceId.THIS_DEVICE;
        thisDeviceService._name = Resources.string(R.string.thisDeviceService);
        thisDeviceService._account = "";
        thisDeviceService._password = "";
        thisDeviceService.setServiceIcon();
        return thisDeviceService;
    }

    /**
     * Returns null rather than a half-filled object when the map lacks a usable id; year only
     * affects which icon is chosen.
     */
    static public NetworkServiceInfo create(HashMap<String, String> keyAttrMap, int year) {
        NetworkServiceInfo networkServiceInfo = new NetworkServiceInfo();
        if (networkServiceInfo.parse(keyAttrMap, year) == false) {
            networkServiceInfo = null;
        }
        return networkServiceInfo;
    }

    /**
     * Needs an id that maps to a known service. The name is trimmed, and a missing name, account
     * or password becomes an empty string, so after success those getters return non-null values.
     * The do-while(false) lets each check break out with result still false.
     */
    public boolean parse(HashMap<String, String> keyAttrMap, final int year) {
        boolean result = false;
        do {
            String val = keyAttrMap.get("id");
            if (val == null) {
                break;
            }
            _serviceId = NetworkServiceId.toEnum(DeviceInfo.parseHex(val));
            if (_serviceId == null) {
                break;
            }

            val = keyAttrMap.get("name");
            if (val != null) {
                _name = val.trim();
            } else {
                _name = "";
            }
            _account = keyAttrMap.get("account");
            if (_account == null) {
                _account = "";
            }
            _password = keyAttrMap.get("passwrd");
            if (_password == null) {
                _password = "";
            }

            // icon: DLNA on 2016 models is looked up by image name, otherwise by service id
            if (_serviceId == NetworkServiceId.DLNA &&
                year == 2016) {
                _iconLightBack = Resources.image("ic_service_music_server");
                _iconDarkBack = _iconLightBack;
            } else {
                setServiceIcon();
            }
            result = true;
        } while (false);
        return result;
    }

    /**
     * The dark-background icon falls back to the light one when none is defined for dark
     * backgrounds.
     */
    private void setServiceIcon() {
        _iconLightBack = Resources.netServiceIcon(_serviceId, true);
        _iconDarkBack = Resources.netServiceIcon(_serviceId, false);
        if (_iconDarkBack == null) {
            _iconDarkBack = _iconLightBack;
        }
    }
    public NetworkServiceId serviceId() {
        return _serviceId;
    }
    public String name() {
        return _name;
    }
    public String account() {
        return _account;
    }
    public String password() {
        return _password;
    }
    public Drawable iconLightBack() {
        return _iconLightBack;
    }
    public Drawable iconDarkBack() {
        return _iconDarkBack;
    }
}
