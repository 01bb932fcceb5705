/*
 * Names the tuner bands and reads a band from text, with NONE standing for no band or unknown
 * text.
 */
package com.obmelio.jp.onkyoremote.app.deviceinfo;

public enum TunerBand {
    NONE,
    AM,
    FM,
    XM;

    /**
     * "AM", "FM" or "XM" in any letter case; null or any other text gives NONE.
     */
    public static TunerBand fromString(String band) {
        if (band != null) {
            for (TunerBand b : values()) {
                // The text is trimmed first, so " fm " gives FM. NONE is skipped here, so "none"
                // still reaches NONE only through the fallback.
                if (b != NONE && b.name().equalsIgnoreCase(band.trim())) {
                    return b;
                }
            }
        }
        return NONE;
    }
}
