/*
 * Shared contract of the audio setting controls: subclasses implement updateValue, and all format
 * slider numbers through valueToString.
 */
package com.obmelio.jp.onkyoremote.view.audiosettings;

import android.content.Context;

import com.obmelio.jp.onkyoremote.view.widget.ControlBase;

/**
 * Base of the tone and speaker-level controls of the audio settings: the host builds each with
 * createView and calls updateValue when the zone reports new values.
 */
public abstract class AudioSettingControl extends ControlBase {

    public AudioSettingControl(Context context) {
        super(context);
    }

    /** Reads the zone's current values into the control's sliders. */
    public abstract void updateValue();

    /**
     * A slider value as shown: with step 0.5 the value counts half units (StepRangeInfo), so 5
     * shows "+2.5"; otherwise whole numbers, e.g. "+2", "0", "-4".
     */
    protected String valueToString(int value, float step) {
        // The format uses the default locale, so the half-unit decimal separator follows the
        // device language.
        String text = step == 0.5F ? String.format("%.1f", value / 2.0) : String.format("%d", value);
        // Only positives get a sign added; negatives keep the minus from format, e.g. -3 at step
        // 0.5 shows "-1.5".
        return value > 0 ? "+" + text : text;
    }
}
