/*
 * Keeps an input's icon as a text key and turns it into a drawable. iconFromIconId and iconFromKey
 * build the key, and drawable() looks the key up through Resources. If that key has no drawable,
 * it uses the default key instead.
 */
package com.obmelio.jp.onkyoremote.app.deviceinfo;

import android.graphics.drawable.Drawable;

import com.obmelio.jp.onkyoremote.Resources;

/**
 * An input's icon, kept by its key. The drawable is "ic_selector_" + key; the key of an icon id is
 * "0x%02x" of the id, so id 0x10 shows ic_selector_0x10.
 */
public class SelectorIcon {
    private static final String DEFAULT_KEY = "default";

    private final String _key;

    private SelectorIcon(String key) {
        _key = key;
    }

    /**
     * An id below 0 (no iconid in the NRI) gives the default icon.
     */
    static public SelectorIcon iconFromIconId(int iconId) {
        // %02x pads to at least two lowercase hex digits, so id 5 gives 0x05 and id 0xAB gives
        // 0xab. An id above 0xFF, such as 0x100, gives a longer key, 0x100.
        return new SelectorIcon(iconId >= 0 ? String.format("0x%02x", iconId) : DEFAULT_KEY);
    }

    /**
     * Null for a null or empty key.
     */
    static public SelectorIcon iconFromKey(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        return new SelectorIcon(key);
    }

    public String key() {
        return _key;
    }

    /**
     * A key with no drawable of its own shows the default icon.
     */
    public Drawable drawable() {
        Drawable drawable = Resources.selectorIcon(_key);
        if (drawable == null) {
            // If the default drawable is also missing, drawable() returns null.
            drawable = Resources.selectorIcon(DEFAULT_KEY);
        }
        return drawable;
    }
}
