/*
 * Checks how AudioSettingControl formats a raw value with its step, through an anonymous subclass
 * whose abstract methods are stubs. The shown value is value × step. Whole steps give a signed
 * integer, with 0 unsigned, and a step of 0.5 gives one decimal: 5 × 0.5 is "+2.5" and -2 × 0.5 is
 * "-1.0". No Android runner is used, as only valueToString runs.
 */
package com.obmelio.jp.onkyoremote.view.audiosettings;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

public class AudioSettingControlTest {
    @Test
    public void showsSignedWholeValuesAndHalvesWhenTheStepIsAHalf() {
        AudioSettingControl control = new AudioSettingControl(null) {
            public View createView() {
                return null;
            }

            public void updateValue() {
            }
        };
        assertEquals("+2", control.valueToString(2, 2.0F));
        assertEquals("0", control.valueToString(0, 1.0F));
        assertEquals("-4", control.valueToString(-4, 1.0F));
        assertEquals("+2.5", control.valueToString(5, 0.5F));
        assertEquals("-1.0", control.valueToString(-2, 0.5F));
    }
}
