/*
 * Describes an input selector on a device: its id, display name, icon, and a bitmask of zones
 * where it can be used. Static helpers sort selector ids into USB, network and tuner groups.
 * Instances are parsed from an attribute map, built as a fixed entry, or copied from another
 * SelectorInfo. A copy keeps a link to its source, so setName and setIcon can revert to the source
 * values, and originalName reaches the first entry in the chain.
 */
package com.obmelio.jp.onkyoremote.app.deviceinfo;

import java.util.HashMap;

public class SelectorInfo {
    private SelectorId _selectorId;
    private SelectorIcon _icon;
    private int _availableZone;
    private String _name;
    private SelectorInfo _original = null;

    static public boolean isUsbSelector(SelectorId selectorId) {
        switch (selectorId) {
        case USB_FRONT:
        case USB_REAR:
            return true;
        default:
            return false;
        }
    }

    static public boolean isNetworkSelector(SelectorId selectorId) {
        switch (selectorId) {
        case NETWORK:
        case MUSIC_SERVER:
        case INTERNET_RADIO:
            return true;
        default:
            return false;
        }
    }

    static public boolean isNetUsbSelector(SelectorId selectorId) {
        return isNetworkSelector(selectorId) || isUsbSelector(selectorId);
    }
    /**
     * Instance check that accepts the network top selector only, unlike the static network check,
     * which also accepts the server and radio ids.
     */
    public boolean isNettopSelector() {
        switch (_selectorId) {
        case NETWORK:
            return true;
        default:
            return false;
        }
    }

    static public boolean isTunerSelector(SelectorId selectorId) {
        switch (selectorId) {
        case TUNER_FM:
        case TUNER_AM:
        case TUNER_XM:
        case TUNER_SIRIUS:
        case TUNER_DAB:
            return true;
        default:
            return false;
        }
    }
    public boolean isTunerSelector() {
        return isTunerSelector(_selectorId);
    }

    private SelectorInfo() {
        super();
    }

    static public SelectorInfo createAirplaySelector() {
        SelectorInfo airplaySelector = new SelectorInfo();
        airplaySelector._selectorId = SelectorId.AIRPLAY;
        airplaySelector._name = "Airplay";
        // All eight low bits of the zone mask are set.
        airplaySelector._availableZone = 0xFF;
        airplaySelector._icon = SelectorIcon.iconFromIconId(SelectorId.AIRPLAY.id());
        return airplaySelector;
    }

    static public SelectorInfo create(HashMap<String, String> keyAttrMap) {
        SelectorInfo selectorInfo = new SelectorInfo();
        if (selectorInfo.parse(keyAttrMap) == false) {
            selectorInfo = null;
        }
        return selectorInfo;
    }

    /**
     * Copies the values but stores the source as _original; the source object itself is shared,
     * not duplicated.
     */
    static public SelectorInfo create(SelectorInfo selectorInfo) {
        SelectorInfo dupeSelectorInfo = new SelectorInfo();
        dupeSelectorInfo._original = selectorInfo;
        dupeSelectorInfo._selectorId = selectorInfo.selectorId();
        dupeSelectorInfo._name = selectorInfo.name();
        dupeSelectorInfo._availableZone = selectorInfo.availableZone();
        dupeSelectorInfo._icon = selectorInfo.icon();
        return dupeSelectorInfo;
    }

    /**
     * Fails only when id is missing or does not map to a known selector. A missing or zero zone
     * value becomes 1, so a parsed selector always has a non-zero mask. A missing iconid passes -1
     * to the icon lookup.
     */
    private boolean parse(HashMap<String, String> keyAttrMap) {
        boolean result = false;
        do {
            String val = keyAttrMap.get("id");
            if (val == null) {
                break;
            }

            _selectorId = SelectorId.toEnum(DeviceInfo.parseHex(val));
            if (_selectorId == null) {
                break;
            }

            val = keyAttrMap.get("name");
            if (val != null) {
                _name = val.trim();
            } else {
                _name = "";
            }

            val = keyAttrMap.get("zone");
            if (val != null) {
                _availableZone = DeviceInfo.parseHex(val);
                if (_availableZone == 0) {
                    _availableZone = 1;
                }
            } else {
                _availableZone = 1;
            }

            int iconId = -1;
            val = keyAttrMap.get("iconid");
            if (val != null) {
                iconId = DeviceInfo.parseHex(val);
            }
            _icon = SelectorIcon.iconFromIconId(iconId);
            result = true;

        } while (false);
        return result;
    }

    public SelectorId selectorId() {
        return _selectorId;
    }
    public SelectorIcon icon() {
        return _icon;
    }
    /**
     * Null restores the icon of the source, so this relies on _original being set, which only the
     * copying create does.
     */
    public void setIcon(SelectorIcon icon) {
        if (icon == null) {
            _icon = _original.icon();
        } else {
            _icon = icon;
        }
    }
    public int availableZone() {
        return _availableZone;
    }
    public String name() {
        return _name;
    }
    /**
     * A null or empty name restores the source's name and likewise relies on _original from the
     * copying create.
     */
    public void setName(String name) {
        if (name == null || name.length() == 0) {
            _name = _original.name();
        } else {
            _name = name;
        }
    }
    /**
     * Walks the _original chain recursively, so a copy of a copy still reports the name held by
     * the root entry, the one without a source.
     */
    public String originalName() {
        return _original != null ? _original.originalName() : _name;
    }
}
