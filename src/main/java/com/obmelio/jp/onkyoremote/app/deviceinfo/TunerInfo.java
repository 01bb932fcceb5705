/*
 * Holds one tuner band's frequency range and step, built from an attribute map by a factory that
 * only package and subclass code can call.
 */
package com.obmelio.jp.onkyoremote.app.deviceinfo;

import com.obmelio.jp.onkyoremote.app.tuner.TunerRange;

import java.util.HashMap;

public class TunerInfo {
    private TunerBand _band;
    private TunerRange _range;
    private int       _step;

    /**
     * Returns null when the band is NONE or when min, max or step is missing or not a valid
     * integer; the parse failure is printed, not thrown. Range and step are set only together with
     * a valid band, so a returned object always has all three.
     */
    static protected TunerInfo create(HashMap<String, String> keyAttrMap) {
        try {
            TunerInfo tunerInfo = new TunerInfo();

            tunerInfo._band = TunerBand.fromString(keyAttrMap.get("band"));
            if (tunerInfo._band != TunerBand.NONE) {
                int tunerMin  = Integer.parseInt(keyAttrMap.get("min"));
                int tunerMax  = Integer.parseInt(keyAttrMap.get("max"));
                int tunerStep = Integer.parseInt(keyAttrMap.get("step"));
                tunerInfo._range = new TunerRange();
                tunerInfo._range.setMin(tunerMin);
                tunerInfo._range.setMax(tunerMax);
                tunerInfo._step  = tunerStep;
                return tunerInfo;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    public TunerBand band() {
        return _band;
    }

    public TunerRange range() {
        return _range;
    }

    public int step() {
        return _step;
    }
}
