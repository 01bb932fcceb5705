/*
 * Parses a range with minimum, maximum, step and zone mask from an attribute map, and clamps
 * values into it. Both the constructor and parse() are protected, so instances come from
 * subclasses or same-package code. When no step is given, the bounds are stored doubled and the
 * step becomes 0.5, so min and max are counted in step units.
 */
package com.obmelio.jp.onkyoremote.app.deviceinfo;

import java.util.HashMap;

public class StepRangeInfo {
    private int _availableZone;
    protected String _name;
    private int _minVolume;
    private int _maxVolume;
    private float _step;

    protected StepRangeInfo() {
    }

    /**
     * Unparsable min, max or step values silently keep 0. Success needs min strictly below max and
     * a non-zero zone mask. For example, min 0, max 40 and no step give min 0, max 80, step 0.5
     * and true, while min 0 with max 0 fails.
     */
    protected boolean parse(HashMap<String, String> keyAttrMap) {
        boolean result = false;
        do {
            String val = keyAttrMap.get("id");
            if (val == null) {
                break;
            }

            _name = val.trim();
            _minVolume = 0;
            val = keyAttrMap.get("min");
            if (val != null) {
                try {
                    _minVolume = Integer.parseInt(val);
                } catch (NumberFormatException e) {
                }
            }
            _maxVolume = 0;
            val = keyAttrMap.get("max");
            if (val != null) {
                try {
                    _maxVolume = Integer.parseInt(val);
                } catch (NumberFormatException e) {
                }
            }
            _step = 0.0F;
            val = keyAttrMap.get("step");
            if (val != null) {
                try {
                    _step = Integer.parseInt(val);
                } catch (NumberFormatException e) {
                }
            }
            val = keyAttrMap.get("zone");
            if (val != null) {
                _availableZone = DeviceInfo.parseHex(val);
            } else {
                // Without a zone attribute, the range applies to the main zone bit only.
                _availableZone = ZoneId.MAIN.bit();
            }
            // no step given: use 0.5 steps, so the range is counted in half units
            if (_step == 0.0F) {
                _step = 0.5F;
                _minVolume *= 2;
                _maxVolume *= 2;
            }
            if (_minVolume < _maxVolume &&
                _availableZone != 0) {
                result = true;
            }
        } while (false);
        return result;
    }

    public int availableZone() {
        return _availableZone;
    }
    public String name() {
        return _name;
    }
    public int minVolume() {
        return _minVolume;
    }
    public int maxVolume() {
        return _maxVolume;
    }
    public float step() {
        return _step;
    }
    /**
     * Clamps into [min, max] inclusive using the stored, possibly doubled, bounds; e.g. with min 0
     * and max 80, 95 gives 80 and -3 gives 0.
     */
    public int clipVolume(int volume) {
        if (volume >= _maxVolume) {
            volume = _maxVolume;
        }
        if (volume < _minVolume) {
            volume = _minVolume;
        }
        return volume;
    }
}
