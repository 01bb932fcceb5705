/*
 * Stores one tuner preset: its number, band, frequency and name. Presets are built empty for a
 * given number, from explicit values, or by parsing an attribute map, where a null result means
 * the id was missing. hasData() counts a preset as set only when it has a known band and a
 * positive frequency, so the empty form from create(int) always reports false.
 */
package com.obmelio.jp.onkyoremote.app.deviceinfo;

import java.util.HashMap;

public class TunerPresetInfo {
    private int      _presetId;
    private TunerBand _band;
    private int      _frequency;
    private String   _name;

    private TunerPresetInfo() {
    }

    static public TunerPresetInfo create(int id) {
        TunerPresetInfo tunerPresetInfo = new TunerPresetInfo();
        tunerPresetInfo._presetId = id;
        tunerPresetInfo._band = TunerBand.NONE;
        tunerPresetInfo._frequency = 0;
        tunerPresetInfo._name = "";
        return tunerPresetInfo;
    }

    /**
     * name must be non-null because it is trimmed; freq is stored as given, with no unit
     * conversion.
     */
    static public TunerPresetInfo create(int id, TunerBand band, int freq, String name) {
        TunerPresetInfo tunerPresetInfo = new TunerPresetInfo();
        tunerPresetInfo._presetId = id;
        tunerPresetInfo._band = band;
        tunerPresetInfo._frequency = freq;
        tunerPresetInfo._name = name.trim();
        return tunerPresetInfo;
    }

    static public TunerPresetInfo create(HashMap<String, String> keyAttrMap) {
        TunerPresetInfo tunerPresetInfo = new TunerPresetInfo();
        if (tunerPresetInfo.parse(keyAttrMap) == false) {
            tunerPresetInfo = null;
        }
        return tunerPresetInfo;
    }

    private boolean parse(HashMap<String, String> keyAttrMap) {
        boolean result = false;
        do {
            String val = keyAttrMap.get("id");
            if (val == null) {
                break;
            }
            _presetId = DeviceInfo.parseHex(val);

            // Frequency is read from freq, then frequency, and otherwise defaults to 0; unparsable
            // text also gives 0.
            float freq;
            val = keyAttrMap.get("freq");
            if (val == null) {
                val = keyAttrMap.get("frequency");
            }
            if (val == null) {
                val = "0";
            }
            try {
                freq = Float.parseFloat(val);
            } catch (NumberFormatException e) {
                freq = 0.0F;
            }

            val = keyAttrMap.get("band");
            // Band 1 is FM, with the value multiplied by 1000 and truncated, e.g. 87.5 becomes
            // 87500. Band 2 is AM and is only truncated, e.g. 1008 stays 1008. Any other code
            // gives NONE with frequency 0.
            switch (DeviceInfo.parseHex(val)) {
            case 1:
                _band = TunerBand.FM;
                _frequency = (int)(1000.0f * freq);
                break;
            case 2:
                _band = TunerBand.AM;
                _frequency = (int)freq;
                break;
            default:
                _band = TunerBand.NONE;
                _frequency = 0;
                break;
            }

            val = keyAttrMap.get("name");
            if (val != null) {
                _name = val.trim();
            } else {
                _name = "";
            }
            result = true;
        } while (false);
        return result;
    }

    public int presetId() {
        return _presetId;
    }
    public boolean hasData() {
        return (_band != TunerBand.NONE && _frequency > 0);
    }
    public TunerBand band() {
        return _band;
    }
    public int frequency() {
        return _frequency;
    }
    public String name() {
        return _name;
    }
}
